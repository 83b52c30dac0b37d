package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One API group of the app's backend: reads the request (a JSON body, or the query parameters of a
 * GET), answers it from the Backend under its lock, and sends the answer as JSON.
 */
abstract class ApiHandler implements HttpHandler {

    static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    final Backend backend;

    ApiHandler(Backend backend) {
        this.backend = backend;
    }

    static Reply ok(JsonElement body) {
        return new Reply(200, body.toString());
    }

    static Reply reply(int status, JsonElement body) {
        return new Reply(status, body.toString());
    }

    /** The answer to METHOD PATH (after the handler's prefix), or null for an unknown endpoint. */
    abstract Reply answer(String method, String[] path, JsonObject request, HttpExchange exchange) throws IOException;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request;
        String text = new String(StubServer.readBody(exchange), StandardCharsets.UTF_8);
        try {
            JsonElement body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            request = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        } catch (JsonSyntaxException e) {
            StubServer.sendJson(exchange, 400, Backend.error("The body is no JSON"));
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String name = pair.split("=", 2)[0];
                if (!request.has(name))
                    request.addProperty(name, StubServer.queryParam(exchange, name));
            }
        }
        Reply reply;
        synchronized (backend) {
            reply = answer(exchange.getRequestMethod(), StubServer.segments(exchange), request, exchange);
        }
        if (reply == null)
            reply = reply(404, Backend.error("No such endpoint: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()));
        StubServer.send(exchange, reply.status, "application/json", reply.body);
    }

    /** The path joined with "/", each number segment replaced by "#" (as in "device/#/producttopicreport/#"). */
    static String route(String method, String[] path) {
        StringBuilder route = new StringBuilder(method);
        for (String segment : path)
            route.append(route.length() == method.length() ? " " : "/").append(segment.matches("-?\\d+") ? "#" : segment);
        return route.toString();
    }
}
