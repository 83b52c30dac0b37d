package com.google.firebase.firestore;

import com.google.firebase.database.StubBackend;
import com.google.gson.JsonElement;

/** Stand-in for Firestore's DocumentSnapshot: the document's fields as read from the stub server. */
public class DocumentSnapshot {

    private final JsonElement data;

    DocumentSnapshot(JsonElement data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null && !data.isJsonNull();
    }

    public <T> T toObject(Class<T> type) {
        return StubBackend.toObject(data, type);
    }
}
