package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Firebase Realtime Database's DataSnapshot: a node's JSON as read from the stub server. */
public class DataSnapshot {

    private final DatabaseReference ref;
    private final JsonElement value;
    private final String orderByChild;

    DataSnapshot(DatabaseReference ref, JsonElement value, String orderByChild) {
        this.ref = ref;
        this.value = value == null ? JsonNull.INSTANCE : value;
        this.orderByChild = orderByChild;
    }

    public boolean exists() {
        return !value.isJsonNull();
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** HashMap, ArrayList, Long, Double, Boolean, String or null. */
    public Object getValue() {
        return StubBackend.toPlain(value);
    }

    public <T> T getValue(Class<T> type) {
        return StubBackend.toObject(value, type);
    }

    /** The children in the query's order: by the ordering child's value, else by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet())
                children.add(new DataSnapshot(ref.child(entry.getKey()), entry.getValue(), null));
        }
        children.sort((a, b) -> {
            if (orderByChild != null) {
                int byValue = compareValues(a.childValue(orderByChild), b.childValue(orderByChild));
                if (byValue != 0)
                    return byValue;
            }
            return compareKeys(a.getKey(), b.getKey());
        });
        return children;
    }

    private JsonElement childValue(String key) {
        JsonElement child = value.isJsonObject() ? value.getAsJsonObject().get(key) : null;
        return child == null ? JsonNull.INSTANCE : child;
    }

    /** null, then false, true, numbers, strings, and objects last. */
    private static int compareValues(JsonElement a, JsonElement b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB)
            return Integer.compare(rankA, rankB);
        if (rankA == 3)
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        if (rankA == 4)
            return a.getAsString().compareTo(b.getAsString());
        return 0;
    }

    private static int rank(JsonElement v) {
        if (v.isJsonNull())
            return 0;
        if (!v.isJsonPrimitive())
            return 5;
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isBoolean())
            return p.getAsBoolean() ? 2 : 1;
        return p.isNumber() ? 3 : 4;
    }

    /** Keys that are whole numbers come first, in numeric order; then the rest as text. */
    private static int compareKeys(String a, String b) {
        boolean numberA = a.matches("-?\\d{1,18}"), numberB = b.matches("-?\\d{1,18}");
        if (numberA && numberB)
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        if (numberA != numberB)
            return numberA ? -1 : 1;
        return a.compareTo(b);
    }
}
