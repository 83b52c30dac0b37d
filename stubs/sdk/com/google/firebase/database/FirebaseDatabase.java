package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for the Firebase Realtime Database: the JSON tree lives on the stub server
 * (stubs/server, /db) at the app's database URL, which a real build takes from its Firebase
 * config (resource firebase_database_url). See StubBackend.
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

    public static FirebaseDatabase getInstance(String url) {
        return new FirebaseDatabase(url);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(url, new java.util.ArrayList<>());
    }

    /** Nothing is cached on the device: every value comes from the server. */
    public void setPersistenceEnabled(boolean enabled) {
    }
}
