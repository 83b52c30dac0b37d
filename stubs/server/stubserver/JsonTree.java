package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A JSON tree addressed by paths of keys, as the Realtime Database keeps it: writing null or an
 * empty object removes a node, and parents left empty go with it. Every write raises the version,
 * which long-polling readers wait on.
 */
class JsonTree {

    private JsonElement root;
    private long version;

    JsonTree(JsonObject seed) {
        root = seed;
    }

    synchronized long version() {
        return version;
    }

    synchronized JsonElement get(String[] path) {
        JsonElement node = root;
        for (String key : path) {
            if (!node.isJsonObject())
                return JsonNull.INSTANCE;
            node = node.getAsJsonObject().get(key);
            if (node == null)
                return JsonNull.INSTANCE;
        }
        return node;
    }

    synchronized void set(String[] path, JsonElement value) {
        if (isEmpty(value))
            value = JsonNull.INSTANCE;
        else
            value = value.deepCopy();
        if (path.length == 0) {
            root = value.isJsonNull() ? new JsonObject() : value;
        } else {
            put(root, path, 0, value);
        }
        version++;
        notifyAll();
    }

    /** Writes each child of the object; a child's key may itself be a path such as "a/b". */
    synchronized void update(String[] path, JsonObject children) {
        for (Map.Entry<String, JsonElement> child : children.entrySet()) {
            String[] childPath = child.getKey().replaceAll("^/+|/+$", "").split("/+");
            String[] full = new String[path.length + childPath.length];
            System.arraycopy(path, 0, full, 0, path.length);
            System.arraycopy(childPath, 0, full, path.length, childPath.length);
            set(full, child.getValue());
        }
    }

    /** Waits until the version passes the given one or the time is up, then returns the version. */
    synchronized long awaitChange(long after, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left;
        while (version <= after && (left = end - System.currentTimeMillis()) > 0)
            wait(left);
        return version;
    }

    private void put(JsonElement node, String[] path, int index, JsonElement value) {
        if (!node.isJsonObject()) {
            // only reached for the root, which set() keeps an object whenever a child is written
            root = node = new JsonObject();
        }
        JsonObject object = node.getAsJsonObject();
        String key = path[index];
        if (index == path.length - 1) {
            if (value.isJsonNull())
                object.remove(key);
            else
                object.add(key, value);
            return;
        }
        JsonElement child = object.get(key);
        if (child == null || !child.isJsonObject()) {
            if (value.isJsonNull())
                return;
            child = new JsonObject();
            object.add(key, child);
        }
        put(child, path, index + 1, value);
        if (child.getAsJsonObject().size() == 0)
            object.remove(key);
    }

    private static boolean isEmpty(JsonElement value) {
        return value == null || value.isJsonNull()
                || (value.isJsonObject() && value.getAsJsonObject().size() == 0)
                || (value.isJsonArray() && value.getAsJsonArray().size() == 0);
    }
}
