package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * S3 objects, in memory: PUT /s3/BUCKET/KEY stores the body (x-amz-meta-* headers kept as its
 * metadata), GET returns it or 404, DELETE removes it. The files under data/s3 are stored at
 * start, each under its path there (BUCKET/KEY), such as the bot scripts the app downloads.
 */
class S3Handler implements HttpHandler {

    private static class StoredObject {
        final byte[] data;
        final Map<String, List<String>> metadata = new ConcurrentHashMap<>();

        StoredObject(byte[] data) {
            this.data = data;
        }
    }

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    void seed(File dir) throws IOException {
        if (!dir.isDirectory())
            return;
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                put(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
        }
    }

    /** The object stored under BUCKET/KEY, or null. */
    byte[] get(String name) {
        StoredObject object = objects.get(name);
        return object == null ? null : object.data;
    }

    void put(String name, byte[] data) {
        objects.put(name, new StoredObject(data));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = StubServer.segments(exchange);
        if (path.length < 2) {
            StubServer.send(exchange, 400, "text/plain", "bucket and key needed");
            return;
        }
        String name = String.join("/", path);
        switch (exchange.getRequestMethod()) {
            case "PUT":
                // Checks no signature and sends no ETag, unlike S3, which authenticates requests
                // and answers a PUT with the stored object's ETag.
                StoredObject object = new StoredObject(StubServer.readBody(exchange));
                exchange.getRequestHeaders().forEach((header, values) -> {
                    if (header.toLowerCase().startsWith("x-amz-meta-"))
                        object.metadata.put(header, values);
                });
                objects.put(name, object);
                StubServer.send(exchange, 200, "text/plain", "");
                break;
            case "GET":
                StoredObject stored = objects.get(name);
                if (stored == null) {
                    StubServer.send(exchange, 404, "text/plain", "NoSuchKey");
                } else {
                    exchange.getResponseHeaders().putAll(stored.metadata);
                    // Always application/octet-stream, and a plain-text 404 above, unlike S3,
                    // which returns the Content-Type the object was stored with and an XML error
                    // document.
                    StubServer.send(exchange, 200, "application/octet-stream", stored.data);
                }
                break;
            case "DELETE":
                objects.remove(name);
                StubServer.send(exchange, 204, "text/plain", "");
                break;
            default:
                StubServer.send(exchange, 405, "text/plain", exchange.getRequestMethod());
        }
    }
}
