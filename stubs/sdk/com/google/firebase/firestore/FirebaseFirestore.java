package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.StubBackend;

/**
 * Stand-in for Cloud Firestore: documents live on the stub server (stubs/server, under
 * /firestore/PROJECT on the host of the app's database URL) and are read, written and watched there
 * (see com.google.firebase.database.StubBackend).
 */
public class FirebaseFirestore {

    private final String base;

    private FirebaseFirestore(String base) {
        this.base = base;
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        String project = app.getOptions().getProjectId() != null ? app.getOptions().getProjectId() : app.getName();
        return new FirebaseFirestore(StubBackend.url(StubBackend.origin(app) + "/firestore", java.util.Collections.singletonList(project)));
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(StubBackend.url(base, java.util.Arrays.asList(collectionPath.split("/"))));
    }
}
