package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's Query: a node of the stub server's tree, read once or
 * watched for every change (see StubBackend).
 */
public class Query {

    /** The watches of each listener, so that any reference to the same node can remove them. */
    private static final Map<ValueEventListener, List<Object[]>> WATCHES = new HashMap<>();

    final String base;
    final List<String> path;
    final String orderByChild;

    Query(String base, List<String> path, String orderByChild) {
        this.base = base;
        this.path = path;
        this.orderByChild = orderByChild;
    }

    String url() {
        return StubBackend.url(base, path);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(base, path);
    }

    public Query orderByChild(String key) {
        return new Query(base, path, key);
    }

    /** Gets the node's value now and again on every change, until removed. */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        StubBackend.Watch watch = StubBackend.watch(url(),
                value -> listener.onDataChange(new DataSnapshot(getRef(), value, orderByChild)));
        synchronized (WATCHES) {
            List<Object[]> watches = WATCHES.get(listener);
            if (watches == null)
                WATCHES.put(listener, watches = new ArrayList<>());
            watches.add(new Object[]{url(), watch});
        }
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        StubBackend.read(url()).addOnCompleteListener(StubBackend.mainExecutor(), task -> {
            if (task.isSuccessful())
                listener.onDataChange(new DataSnapshot(getRef(), task.getResult(), orderByChild));
            else
                listener.onCancelled(DatabaseError.fromException(task.getException()));
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (WATCHES) {
            List<Object[]> watches = WATCHES.get(listener);
            if (watches == null)
                return;
            for (Iterator<Object[]> it = watches.iterator(); it.hasNext(); ) {
                Object[] watch = it.next();
                if (watch[0].equals(url())) {
                    ((StubBackend.Watch) watch[1]).close();
                    it.remove();
                }
            }
            if (watches.isEmpty())
                WATCHES.remove(listener);
        }
    }

    /** Every value comes from the server, so there is nothing to keep. */
    public void keepSynced(boolean keepSynced) {
    }
}
