/*
 * Unlike the SDK's TransferUtility, transfers here are kept only in memory, with ids from a
 * counter in this process; they cannot be paused, resumed or cancelled, and an upload is always
 * one PUT, never multipart.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the AWS SDK's TransferUtility: uploads and downloads files to and from the stub
 * server through the S3 client stand-in, on a background thread, reporting IN_PROGRESS, progress,
 * then COMPLETED or an error and FAILED to the observer's listener on the main thread.
 */
public class TransferUtility {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, TransferObserver> TRANSFERS = new ConcurrentHashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "s3-transfer");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final AmazonS3Client s3Client;

    private TransferUtility(AmazonS3Client s3Client) {
        this.s3Client = s3Client;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AmazonS3Client s3Client;

        /**
         * The context is dropped, and build() checks neither it nor the client, whereas the SDK's
         * builder requires both.
         */
        public Builder context(Context context) {
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            this.s3Client = s3Client;
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(s3Client);
        }
    }

    public TransferObserver upload(String bucket, String key, File file) {
        return upload(bucket, key, file, new ObjectMetadata());
    }

    public TransferObserver upload(final String bucket, final String key, final File file, final ObjectMetadata metadata) {
        return start(file, observer -> {
            HttpURLConnection connection = s3Client.open("PUT", bucket, key);
            for (Map.Entry<String, String> entry : metadata.getUserMetadata().entrySet())
                connection.setRequestProperty("x-amz-meta-" + entry.getKey(), entry.getValue());
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                copy(observer, in, out, file.length());
            }
            finish(connection);
        });
    }

    public TransferObserver download(final String bucket, final String key, final File file) {
        return start(file, observer -> {
            HttpURLConnection connection = s3Client.open("GET", bucket, key);
            if (connection.getResponseCode() >= 300)
                finish(connection);
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null)
                parent.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(observer, in, out, connection.getContentLengthLong());
            }
            connection.disconnect();
        });
    }

    public TransferObserver getTransferById(int id) {
        return TRANSFERS.get(id);
    }

    private interface Transfer {
        void run(TransferObserver observer) throws IOException;
    }

    private TransferObserver start(File file, final Transfer transfer) {
        final TransferObserver observer = new TransferObserver(NEXT_ID.getAndIncrement(), file);
        TRANSFERS.put(observer.getId(), observer);
        // started from the main thread, so that the caller can set the listener first
        MAIN.post(() -> EXECUTOR.execute(() -> {
            report(observer, TransferState.IN_PROGRESS, null);
            try {
                transfer.run(observer);
                report(observer, TransferState.COMPLETED, null);
            } catch (IOException | RuntimeException e) {
                report(observer, TransferState.FAILED, e);
            }
        }));
        return observer;
    }

    private static void copy(TransferObserver observer, InputStream in, OutputStream out, long total) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            done += n;
            final long current = done;
            MAIN.post(() -> {
                TransferListener listener = observer.listener();
                if (listener != null)
                    listener.onProgressChanged(observer.getId(), current, total);
            });
        }
    }

    private static void finish(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status >= 300)
            throw new IOException("S3 answered " + status);
    }

    private static void report(final TransferObserver observer, final TransferState state, final Exception error) {
        MAIN.post(() -> {
            TransferListener listener = observer.listener();
            if (listener == null)
                return;
            if (error != null)
                listener.onError(observer.getId(), error);
            listener.onStateChanged(observer.getId(), state);
        });
    }
}
