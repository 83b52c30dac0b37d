/*
 * Answers the chat routes against the live chat configuration, keeping chats in the server's
 * firestore store and messages in its db store. The x-api-key check covers only paths of up to
 * three segments, so the tutor's message and close calls need no key.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import static stubserver.Backend.error;
import static stubserver.Backend.list;
import static stubserver.Backend.number;
import static stubserver.Backend.text;

/**
 * The app's chat API (api/ChatApi, base URL "gu" = /gu/). PUT api/chats opens a learner's chat
 * with an expert: the chat goes to Firestore (privateChats/ID of the live chat project), its
 * messages to the live Realtime Database (messages/ID/MESSAGE, learner/USER/activePrivateChat),
 * where the app listens. GET api/chats/public lists the group's public video classes. A tutor
 * answers with POST api/chats/ID/messages {"text": ..., "tutor": NAME}, which adds the message
 * the same way, and ends the chat with POST api/chats/ID/close: the chat and its messages move to
 * the archive (the archive project and database), the learner's privateChats entry turns inactive,
 * lcc points at it and ntu marks a live session used.
 */
class ChatHandler extends ApiHandler {

    ChatHandler(Backend backend) {
        super(backend);
    }

    @Override
    Reply answer(String method, String[] path, JsonObject request, HttpExchange exchange) {
        JsonObject live = backend.liveChatConfig();
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        if (path.length <= 3 && !text(live, "xApiKey").equals(key))
            return reply(401, error("Wrong or missing x-api-key"));
        switch (route(method, path)) {
            case "PUT api/chats":
                return createChat(live, request);
            case "GET api/chats/public": {
                JsonArray chats = new JsonArray();
                long now = System.currentTimeMillis();
                for (JsonElement element : backend.pages.getAsJsonArray("publicVideoChats")) {
                    JsonObject chat = element.getAsJsonObject();
                    if (!list(chat.get("groupIds")).contains(new JsonPrimitive(number(request, "gId", -1))))
                        continue;
                    JsonObject copy = chat.deepCopy();
                    // From the clock at each request: before sts 5, up to ets 1, after that 2.
                    copy.addProperty("status", now < chat.get("sts").getAsLong() ? 5 : now < chat.get("ets").getAsLong() ? 1 : 2);
                    chats.add(copy);
                }
                JsonObject answer = new JsonObject();
                answer.add("chats", chats);
                return ok(answer);
            }
        }
        if (method.equals("POST") && path.length == 4 && path[0].equals("api") && path[3].equals("messages"))
            return tutorReply(live, path[2], request);
        if (method.equals("POST") && path.length == 4 && path[0].equals("api") && path[3].equals("close"))
            return close(live, path[2]);
        return null;
    }

    private String[] node(String root, String... path) {
        String[] full = new String[path.length + 1];
        full[0] = root;
        System.arraycopy(path, 0, full, 1, path.length);
        return full;
    }

    /** The live database's place in the /db tree and the live Firestore project, from the live chat configuration. */
    private String dbRoot(JsonObject live) {
        String url = text(live, "dbUrl");
        // What follows "/db/" in dbUrl, so a dbUrl ending in "/db/live" gives "live".
        return url.substring(url.indexOf("/db/") + 4);
    }

    private Reply createChat(JsonObject live, JsonObject request) {
        String learner = text(request, "learnerId");
        JsonObject message = request.has("initialMessage") ? request.getAsJsonObject("initialMessage") : null;
        if (backend.user(learner) == null || message == null)
            return reply(400, error("A known learnerId and an initialMessage are needed"));
        String db = dbRoot(live), project = text(live, "projectId");
        JsonElement active = backend.server.db.get(node(db, "learner", learner, "activePrivateChat"));
        // An open chat (status 1) still named by activePrivateChat is sent back with its id and
        // status 409 instead of a new one.
        if (active.isJsonPrimitive()) {
            JsonElement chat = backend.server.firestore.get(node(project, "privateChats", active.getAsString()));
            if (chat.isJsonObject() && number(chat.getAsJsonObject(), "status", 0) == 1) {
                JsonObject open = chat.getAsJsonObject().deepCopy();
                open.add("id", active);
                return reply(409, open);
            }
        }
        long now = System.currentTimeMillis();
        String chatId = backend.newId("chat");
        JsonObject learners = new JsonObject();
        learners.addProperty(learner, true);
        JsonObject chat = new JsonObject();
        chat.add("title", request.get("title"));
        chat.addProperty("type", 1);
        chat.addProperty("status", 1);
        chat.addProperty("cts", now);
        chat.addProperty("sk", now);
        chat.add("premium", request.has("premium") ? request.get("premium") : new JsonPrimitive(false));
        chat.add("cf", request.get("cf"));
        chat.add("learners", learners);
        chat.add("tutors", new JsonObject());
        backend.server.firestore.set(node(project, "privateChats", chatId), chat);
        addMessage(live, chatId, message, learner, false);
        backend.server.db.set(node(db, "learner", learner, "activePrivateChat"), new JsonPrimitive(chatId));
        JsonObject entry = new JsonObject();
        entry.add("title", request.get("title"));
        entry.addProperty("ats", now);
        entry.addProperty("isActive", true);
        backend.server.db.set(node(db, "learner", learner, "privateChats", chatId), entry);
        JsonObject answer = backend.server.firestore.get(node(project, "privateChats", chatId)).getAsJsonObject().deepCopy();
        answer.addProperty("id", chatId);
        return ok(answer);
    }

    private Reply tutorReply(JsonObject live, String chatId, JsonObject request) {
        String tutor = text(request, "tutor"), text = text(request, "text");
        boolean isPublic = backend.server.firestore.get(node(text(live, "projectId"), "publicChats", chatId)).isJsonObject();
        if (!(isPublic || backend.server.firestore.get(node(text(live, "projectId"), "privateChats", chatId)).isJsonObject()) || tutor == null || text == null)
            return reply(400, error("A known chat, a tutor and a text are needed"));
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        message.addProperty("type", 1);
        message.addProperty("chatFrom", 1);
        message.addProperty("correctIncorrectStatus", 3);
        message.addProperty("creationTS", System.currentTimeMillis());
        return ok(addMessage(live, chatId, message, tutor, isPublic));
    }

    private Reply close(JsonObject live, String chatId) {
        String project = text(live, "projectId"), db = dbRoot(live);
        JsonElement chat = backend.server.firestore.get(node(project, "privateChats", chatId));
        if (!chat.isJsonObject())
            return reply(404, error("No such chat"));
        JsonObject archive = backend.server.db.get(new String[]{"config", "liveChat", "archive"}).getAsJsonObject();
        JsonObject closed = chat.getAsJsonObject().deepCopy();
        closed.addProperty("status", 2);
        closed.addProperty("ats", System.currentTimeMillis());
        backend.server.firestore.set(node(text(archive, "projectId"), "privateChats", chatId), closed);
        backend.server.db.set(node(dbRoot(archive), "messages", chatId), backend.server.db.get(node(db, "messages", chatId)));
        for (String learner : closed.getAsJsonObject("learners").keySet()) {
            JsonObject update = new JsonObject();
            update.addProperty("privateChats/" + chatId + "/isActive", false);
            update.add("privateChats/" + chatId + "/ats", closed.get("ats"));
            update.add("activePrivateChat", null);
            update.addProperty("lcc", chatId);
            update.addProperty("ntu", true);
            backend.server.db.update(node(db, "learner", learner), update);
        }
        backend.server.firestore.set(node(project, "privateChats", chatId), closed);
        return ok(closed);
    }

    /**
     * Stores the message under messages/CHAT/ID (publicMessages for a public class) and brings the
     * chat's last-message fields up to date.
     */
    private JsonObject addMessage(JsonObject live, String chatId, JsonObject message, String from, boolean isPublic) {
        String id = backend.newId("m");
        message = message.deepCopy();
        message.addProperty("id", id);
        message.addProperty("fromUser", from);
        message.addProperty("toChat", chatId);
        if (!message.has("creationTS"))
            message.addProperty("creationTS", System.currentTimeMillis());
        backend.server.db.set(node(dbRoot(live), isPublic ? "publicMessages" : "messages", chatId, id), message);
        JsonObject update = new JsonObject();
        update.add("lmt", message.get("text"));
        update.add("lmts", message.get("creationTS"));
        update.addProperty("lmfu", from);
        update.addProperty("lmf", number(message, "chatFrom", 2));
        if (backend.user(from) == null)
            update.addProperty("tutors/" + from, true);
        backend.server.firestore.update(node(text(live, "projectId"), isPublic ? "publicChats" : "privateChats", chatId), update);
        return message;
    }
}
