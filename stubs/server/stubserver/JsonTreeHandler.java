package stubserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * REST access to a JSON tree, the path after the prefix naming the node:
 * GET reads it (with ?after=VERSION it first waits, up to 20 s, for a write newer than VERSION),
 * PUT replaces it, PATCH (or POST with X-HTTP-Method-Override: PATCH) writes the children it is sent (with ?exists=1 only if the node exists,
 * else 404), DELETE removes it. Every answer carries the tree's version in X-Version.
 */
class JsonTreeHandler implements HttpHandler {

    private static final long WAIT_MILLIS = 20_000;

    private final JsonTree tree;

    JsonTreeHandler(JsonTree tree) {
        this.tree = tree;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = StubServer.segments(exchange);
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if ("POST".equals(method) && override != null)
            method = override; // HttpURLConnection can't send PATCH
        switch (method) {
            case "GET":
                String after = StubServer.queryParam(exchange, "after");
                if (after != null) {
                    try {
                        tree.awaitChange(Long.parseLong(after), WAIT_MILLIS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                break;
            case "PUT":
                tree.set(path, StubServer.readJson(exchange));
                break;
            case "PATCH":
                JsonElement children = StubServer.readJson(exchange);
                if (!children.isJsonObject()) {
                    StubServer.send(exchange, 400, "text/plain", "PATCH takes an object");
                    return;
                }
                synchronized (tree) {
                    if ("1".equals(StubServer.queryParam(exchange, "exists")) && tree.get(path).isJsonNull()) {
                        StubServer.send(exchange, 404, "text/plain", "no such node");
                        return;
                    }
                    tree.update(path, children.getAsJsonObject());
                }
                break;
            case "DELETE":
                tree.set(path, null);
                break;
            default:
                StubServer.send(exchange, 405, "text/plain", method);
                return;
        }
        String body;
        synchronized (tree) {
            exchange.getResponseHeaders().set("X-Version", String.valueOf(tree.version()));
            body = tree.get(path).toString();
        }
        StubServer.send(exchange, 200, "application/json", body);
    }
}
