package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in helper shared by the Firebase Realtime Database, Firestore and Remote Config stand-ins:
 * they keep their data on the stub server (stubs/server) and reach it over plain HTTP. The server's
 * address is the database URL of the Firebase app (resource firebase_database_url for the default
 * app); Firestore and Remote Config live under /firestore and /remoteconfig of the same host.
 * Values travel as JSON and reach listeners on the main thread.
 */
public final class StubBackend {

    private static final String TAG = "StubBackend";

    /** Objects are written from their fields, minus those marked @Exclude. */
    static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            return field.getAnnotation(Exclude.class) != null
                    || field.getAnnotation(com.google.firebase.firestore.Exclude.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> type) {
            return false;
        }
    }).create();

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Writes go out one at a time, in the order they were made. */
    private static final ExecutorService WRITES = Executors.newSingleThreadExecutor(StubBackend::daemon);
    private static final ExecutorService READS = Executors.newCachedThreadPool(StubBackend::daemon);

    private StubBackend() {
    }

    /** What a read returns: the node's JSON and the server's version of its tree. */
    public static final class Reply {
        public final JsonElement value;
        public final long version;
        public final int status;

        Reply(int status, JsonElement value, long version) {
            this.status = status;
            this.value = value;
            this.version = version;
        }
    }

    /** Receives each new value of a watched node, on the main thread. */
    public interface Watcher {
        void onValue(JsonElement value);
    }

    /** A running watch; close() ends it. */
    public static final class Watch {
        private volatile boolean closed;

        public void close() {
            closed = true;
        }
    }

    /** scheme://host:port of a URL. */
    public static String origin(String url) {
        try {
            URL parsed = new URL(url);
            return parsed.getProtocol() + "://" + parsed.getAuthority();
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad stub server address: " + url, e);
        }
    }

    /** The stub server that the given Firebase app's database URL names. */
    public static String origin(FirebaseApp app) {
        String url = app.getOptions().getDatabaseUrl();
        if (url == null)
            throw new IllegalStateException("Firebase app " + app.getName() + " has no database URL");
        return origin(url);
    }

    /** Appends path segments, each encoded, to a base URL. */
    public static String url(String base, List<String> path) {
        StringBuilder url = new StringBuilder(base.replaceAll("/+$", ""));
        try {
            for (String segment : path)
                url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    public static Reply request(String method, String url, JsonElement body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        if ("PATCH".equals(method)) {
            // HttpURLConnection knows no PATCH; the stub server reads the override header
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            connection.setRequestMethod(method);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        String version = connection.getHeaderField("X-Version");
        String text = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        if (status >= 500)
            throw new IOException("Stub server answered " + status + ": " + text);
        JsonElement value = status < 400 && !text.isEmpty() ? JsonParser.parseString(text) : JsonNull.INSTANCE;
        return new Reply(status, value, version == null ? -1 : Long.parseLong(version));
    }

    /** Sends a write in order with the others; the task fails when the server can't be reached or refuses it. */
    public static Task<Void> write(final String method, final String url, final JsonElement body) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        WRITES.execute(() -> {
            try {
                Reply reply = request(method, url, body);
                if (reply.status >= 400)
                    source.setException(new IOException(method + " " + url + " answered " + reply.status));
                else
                    source.setResult(null);
            } catch (IOException e) {
                Log.w(TAG, method + " " + url + " failed: " + e.getMessage());
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** Reads a node once, after the writes made before it. */
    public static Task<JsonElement> read(final String url) {
        final TaskCompletionSource<JsonElement> source = new TaskCompletionSource<>();
        WRITES.execute(() -> READS.execute(() -> {
            try {
                source.setResult(request("GET", url, null).value);
            } catch (IOException e) {
                source.setException(e);
            }
        }));
        return source.getTask();
    }

    /**
     * Delivers the node's current value, then every change to it, whoever makes it: the server
     * holds each poll until its tree changes. While the server can't be reached it retries.
     */
    public static Watch watch(final String url, final Watcher watcher) {
        final Watch watch = new Watch();
        READS.execute(() -> {
            long version = -1;
            String last = null;
            while (!watch.closed) {
                try {
                    Reply reply = request("GET", version < 0 ? url : url + "?after=" + version, null);
                    version = reply.version;
                    final JsonElement value = reply.value;
                    String text = value.toString();
                    if (!text.equals(last)) {
                        last = text;
                        onMain(() -> {
                            if (!watch.closed)
                                watcher.onValue(value);
                        });
                    }
                } catch (IOException e) {
                    Log.w(TAG, "watch " + url + ": " + e.getMessage());
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        });
        return watch;
    }

    public static void onMain(Runnable runnable) {
        MAIN.post(runnable);
    }

    /** Runs callbacks on the main thread, as the services' listeners run. */
    public static Executor mainExecutor() {
        return StubBackend::onMain;
    }

    /** A Java value or object as JSON. */
    public static JsonElement toJson(Object value) {
        return value == null ? JsonNull.INSTANCE : GSON.toJsonTree(value);
    }

    /** JSON as the plain values the SDKs hand out: HashMap, ArrayList, Long, Double, Boolean, String. */
    public static Object toPlain(JsonElement value) {
        if (value == null || value.isJsonNull())
            return null;
        if (value.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet())
                map.put(entry.getKey(), toPlain(entry.getValue()));
            return map;
        }
        if (value.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement element : value.getAsJsonArray())
                list.add(toPlain(element));
            return list;
        }
        if (value.getAsJsonPrimitive().isBoolean())
            return value.getAsBoolean();
        if (value.getAsJsonPrimitive().isNumber()) {
            String number = value.getAsString();
            if (number.contains(".") || number.contains("e") || number.contains("E"))
                return value.getAsDouble();
            return value.getAsLong();
        }
        return value.getAsString();
    }

    public static <T> T toObject(JsonElement value, Class<T> type) {
        if (value == null || value.isJsonNull())
            return null;
        return GSON.fromJson(value, type);
    }

    public static JsonObject toObjectJson(Map<String, Object> map) {
        return toJson(map).getAsJsonObject();
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null)
            return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "firebase-stand-in");
        thread.setDaemon(true);
        return thread;
    }
}
