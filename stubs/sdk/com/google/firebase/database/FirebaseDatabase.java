package com.google.firebase.database;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.util.Collections;

/**
 * Stand-in for the Firebase Realtime Database: the JSON tree lives on the stub server
 * (stubs/server, /db) at the app's database URL, which a real build takes from its Firebase
 * config (resource firebase_database_url); the project's other databases are there too, each under
 * its URL's host (getInstance(String)). See StubBackend.
 */
public class FirebaseDatabase {

    private final String url;

    private FirebaseDatabase(String url) {
        if (url == null)
            throw new IllegalStateException("No Firebase database URL set");
        this.url = url;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return new FirebaseDatabase(app.getOptions().getDatabaseUrl());
    }

    /**
     * Another database of the app's project. The stub server serves every database of the
     * project: one that the server doesn't already hold at that address is the node named after
     * the URL's host under the default database's URL.
     */
    public static FirebaseDatabase getInstance(String url) {
        String server = FirebaseApp.getInstance().getOptions().getDatabaseUrl();
        if (StubBackend.origin(url).equals(StubBackend.origin(server)))
            return new FirebaseDatabase(url);
        return new FirebaseDatabase(StubBackend.url(server, Collections.singletonList(Uri.parse(url).getHost())));
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(url, new java.util.ArrayList<>());
    }

    /** Nothing is cached on the device: every value comes from the server. */
    public void setPersistenceEnabled(boolean enabled) {
    }
}
