/*
 * Accepts an empty document path, unlike Firestore, which throws.
 */
package com.google.firebase.firestore;

import com.google.firebase.database.StubBackend;

import java.util.Collections;

/** Stand-in for Firestore's CollectionReference (see FirebaseFirestore). */
public class CollectionReference {

    private final String url;

    CollectionReference(String url) {
        this.url = url;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(StubBackend.url(url, Collections.singletonList(documentPath)));
    }
}
