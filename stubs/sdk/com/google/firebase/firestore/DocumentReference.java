package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.StubBackend;
import com.google.gson.JsonObject;


/** Stand-in for Firestore's DocumentReference: one document on the stub server (see FirebaseFirestore). */
public class DocumentReference {

    private final String url;

    DocumentReference(String url) {
        this.url = url;
    }

    public Task<DocumentSnapshot> get() {
        return StubBackend.read(url).continueWith(task -> new DocumentSnapshot(task.getResult()));
    }

    /** Writes one field; fails when the document doesn't exist. */
    public Task<Void> update(String field, Object value) {
        JsonObject fields = new JsonObject();
        fields.add(field, StubBackend.toJson(value));
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        StubBackend.write("PATCH", url + "?exists=1", fields).addOnCompleteListener(StubBackend.mainExecutor(), task -> {
            if (task.isSuccessful())
                source.setResult(null);
            else
                source.setException(new FirebaseFirestoreException("NOT_FOUND or unreachable: " + task.getException().getMessage()));
        });
        return source.getTask();
    }

    /** Writes the object's fields over the document's (only merging is called). */
    public Task<Void> set(Object data, SetOptions options) {
        return StubBackend.write("PATCH", url, StubBackend.toJson(data));
    }

    /** Reports the document now and after every change, until removed. */
    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        final StubBackend.Watch watch = StubBackend.watch(url, value -> listener.onEvent(new DocumentSnapshot(value), null));
        return watch::close;
    }
}
