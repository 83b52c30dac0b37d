package com.dordavia.sling.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dordavia.sling.model.ChatServerConfiguration;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import core.framework.common.logging.Logger;

/**
 * The connection to the chat server that carries the tutor-session events (TypingStatusEvent)
 * between the learner's and the tutor's app, for CommunicationController: the transport that the
 * chat server configuration and ChatMessageSender need. It reaches the chat server at
 * serverIp:serverPort; here that is the stub server's relay, which keeps a queue per user
 * (POST /xmpp/USER adds an event, GET /xmpp/USER waits for the queued ones and takes them). Each
 * event received reaches ChatController as event 9 on channel 9, on the main thread.
 */
public class ChatServerConnection {

    private static final ChatServerConnection INSTANCE = new ChatServerConnection();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String serverUrl;
    // each connect starts a new receiver; an older one stops after its current request
    private volatile int generation;

    public static ChatServerConnection getInstance() {
        return INSTANCE;
    }

    /**
     * Starts receiving the user's events, in place of any earlier connection.
     */
    public synchronized void connect(ChatServerConfiguration configuration, final String user) {
        serverUrl = "http://" + configuration.getCustomServer() + ":" + configuration.getPort() + "/xmpp/";
        final int current = ++generation;
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(user, current);
            }
        }, "chat-server");
        receiver.setDaemon(true);
        receiver.start();
    }

    public synchronized void disconnect() {
        generation++;
    }

    public void send(final TypingStatusEvent event, final String toId) {
        if (serverUrl == null || toId == null) {
            Logger.log(Log.ERROR, "ChatServerConnection", "send: not connected, event to " + toId + " dropped");
            return;
        }
        new BackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", serverUrl + toId, JsonUtils.toJson(event));
                } catch (IOException e) {
                    Logger.log(Log.ERROR, "ChatServerConnection", "send to " + toId + " failed: " + e.getMessage());
                }
            }
        });
    }

    private void receive(String user, int current) {
        while (current == generation) {
            try {
                TypingStatusEvent[] events = JsonUtils.fromJson(request("GET", serverUrl + user, null), TypingStatusEvent[].class);
                for (final TypingStatusEvent event : events) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventLogger.notifyEvent(9, 9, event);
                        }
                    });
                }
            } catch (IOException | RuntimeException e) {
                Logger.log(Log.ERROR, "ChatServerConnection", "receive: " + e.getMessage());
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private static String request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Connection", "close");
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException(method + " " + url + " answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    text.write(buffer, 0, n);
                }
                return new String(text.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
