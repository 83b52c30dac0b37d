package stubserver;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The chat server of the tutor sessions (the app's ChatServerConnection): it relays the events
 * one app sends to another user. POST /xmpp/USER queues the JSON event for USER; GET /xmpp/USER
 * waits up to 25 s for queued events and answers them, oldest first, as a JSON array, taking them
 * off the queue.
 */
class ChatRelayHandler implements HttpHandler {

    private final Map<String, JsonArray> queues = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = StubServer.segments(exchange);
        if (path.length != 1) {
            StubServer.send(exchange, 404, "text/plain", "Use /xmpp/USER");
            return;
        }
        if (exchange.getRequestMethod().equals("POST")) {
            synchronized (this) {
                queues.computeIfAbsent(path[0], user -> new JsonArray()).add(StubServer.readJson(exchange));
                notifyAll();
            }
            StubServer.sendJson(exchange, 200, new JsonArray());
            return;
        }
        JsonArray events;
        synchronized (this) {
            long end = System.currentTimeMillis() + 25_000;
            long left;
            while (!queues.containsKey(path[0]) && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            events = queues.remove(path[0]);
        }
        StubServer.sendJson(exchange, 200, events == null ? new JsonArray() : events);
    }
}
