package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Firebase Realtime Database's DatabaseReference: writes go to the stub server (see StubBackend). */
public class DatabaseReference extends Query {

    /** Push keys: 8 characters of time, then 12 random ones, in an alphabet that sorts as ASCII. */
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastPushRandom = new int[12];

    DatabaseReference(String base, List<String> path) {
        super(base, path, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/"))
            if (!segment.isEmpty())
                childPath.add(segment);
        return new DatabaseReference(base, childPath);
    }

    /** A child under a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Goes straight to the stub server, and the task fails when the server can't be reached; the
     * real SDK applies the write locally and stays pending until it syncs.
     */
    public Task<Void> setValue(Object value) {
        return StubBackend.write("PUT", url(), StubBackend.toJson(value));
    }

    /**
     * No local listener fires before the server takes the write, unlike the real SDK's immediate
     * local events.
     */
    public Task<Void> updateChildren(Map<String, Object> children) {
        return StubBackend.write("PATCH", url(), StubBackend.toObjectJson(children));
    }

    public Task<Void> removeValue() {
        return StubBackend.write("DELETE", url(), null);
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            // same millisecond: count up so the order of pushes holds
            int i = lastPushRandom.length - 1;
            while (i >= 0 && lastPushRandom[i] == 63)
                lastPushRandom[i--] = 0;
            if (i >= 0)
                lastPushRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastPushRandom.length; i++)
                lastPushRandom[i] = RANDOM.nextInt(64);
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64)
            key[i] = KEY_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++)
            key[8 + i] = KEY_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }

    @Override
    public String toString() {
        return url();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).url().equals(url());
    }

    @Override
    public int hashCode() {
        return url().hashCode();
    }
}
