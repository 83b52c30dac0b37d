package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend and for the cloud services its SDK stand-ins talk to (stubs/sdk):
 * a small JDK HTTP server on localhost that keeps its state in memory. Each path prefix has its
 * own handler:
 * <ul>
 * <li>/db — the Realtime Database JSON tree (seeded from data/db.json),</li>
 * <li>/firestore — Firestore documents, one JSON tree of namespace/collection/document,</li>
 * <li>/remoteconfig — Remote Config values (from data/remoteconfig.json),</li>
 * <li>/s3 — S3 objects by bucket and key (seeded from the files under data/s3/BUCKET/KEY),</li>
 * <li>/su, /lu, /gu, /psu — the app's backend: the device, lambda, chat and payment APIs
 * (DeviceHandler, LambdaHandler, ChatHandler, PaymentHandler over the state in Backend),</li>
 * <li>/du — the learner dashboard and remote pages, /language/translate/v2 and /wiki — the
 * translation service and dictionary pages, /he — the carriers' header enrichment (PagesHandler),</li>
 * <li>/xmpp — the chat server that carries tutor-session events between two apps (ChatRelayHandler).</li>
 * </ul>
 * In the data files, ${SERVER} stands for this server's own address and ${PORT} for its port.
 */
public class StubServer {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stub-server");
        thread.setDaemon(true);
        return thread;
    });
    private final File dataDir;
    final JsonTree db;
    final JsonTree firestore;
    final S3Handler s3 = new S3Handler();
    final Backend backend;

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        db = new JsonTree(load("db.json"));
        firestore = new JsonTree(load("firestore.json"));
        handle("/db", new JsonTreeHandler(db));
        handle("/firestore", new JsonTreeHandler(firestore));
        handle("/remoteconfig", new JsonTreeHandler(new JsonTree(load("remoteconfig.json"))));
        s3.seed(new File(dataDir, "s3"));
        handle("/s3", s3);
        backend = new Backend(this);
        handle("/su", new DeviceHandler(backend));
        handle("/lu", new LambdaHandler(backend));
        handle("/gu", new ChatHandler(backend));
        handle("/psu", new PaymentHandler(backend));
        PagesHandler pages = new PagesHandler(backend);
        handle("/du", pages);
        handle("/language/translate/v2", pages);
        handle("/wiki", pages);
        handle("/he", pages);
        handle("/xmpp", new ChatRelayHandler());
    }

    /** Starts a server on the given port (0 picks a free one), with the data files of stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        return start(port, new File("stubs/server/data"));
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer stubServer = new StubServer(port, dataDir);
        stubServer.server.start();
        return stubServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The server's address, for example http://localhost:8089 */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Serves every request whose path starts with the prefix. */
    public void handle(String prefix, HttpHandler handler) {
        server.createContext(prefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * Reads a data file as JSON, ${SERVER} replaced by this server's address and ${PORT} by its
     * port; an empty object when it is missing.
     */
    public JsonObject load(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile())
            return new JsonObject();
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("${SERVER}", url())
                .replace("${PORT}", String.valueOf(server.getAddress().getPort()))).getAsJsonObject();
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static JsonElement readJson(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The segments of the request path after the handler's prefix. */
    static String[] segments(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        path = path.replaceAll("^/+|/+$", "");
        return path.isEmpty() ? new String[0] : path.split("/+");
    }

    static String queryParam(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer stubServer = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println("Stub server on " + stubServer.url());
        System.out.println("A tutor replies with: curl -X POST -d '{\"text\":\"Hello\",\"tutor\":\"tutor1\"}' "
                + stubServer.url() + "/gu/api/chats/CHAT_ID/messages");
    }
}
