/*
 * Builds id maps of catalogues, products and topics from both the catalogues and journeys lists,
 * writing the ids of the enclosing catalogue, category and product into each entry, and schedules
 * the public video classes into Firestore. The handlers then read content through it and keep
 * users, progress, reports and payments in its maps, which its lock guards.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend state, shared by the API handlers (callers hold its lock): the
 * content read from the data files (countries.json, config.json, catalogues.json, pages.json,
 * words.json) and, in memory, what the app sends: users, topic statuses, session reports,
 * payments, remote-page answers, chats. Answers are computed from these.
 */
class Backend {

    static final int PAYMENT_PENDING = 0, PAYMENT_SUCCESS = 1, PAYMENT_FAILED = 2; // the app's PaymentStatus ordinals
    static final int TOPIC_COMPLETED = 3;

    final StubServer server;
    final JsonObject config, countries, content, pages, words;

    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, String> otps = new HashMap<>(); // contact number -> code sent by SMS
    final Map<String, String> otpCountries = new HashMap<>();
    private final Map<String, JsonObject> topicStatuses = new LinkedHashMap<>(); // user/topic -> TopicsItem
    private final Map<String, JsonArray> topicReports = new HashMap<>(); // user/topic -> TopicReportsItem list
    final Map<String, JsonArray> payments = new HashMap<>(); // user -> PaymentHistoryItem list
    final Map<String, JsonObject> pageUserData = new HashMap<>(); // user/page -> RemotePageUserData

    private final Map<Integer, JsonObject> catalogues = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>(); // with catalogueId and categoryId
    private final Map<Integer, JsonObject> topics = new HashMap<>(); // with catalogueId, categoryId and productId
    /**
     * newId gives the prefix plus this counter raised by one, so ids start from the clock's value
     * at start and differ between runs.
     */
    private long ids = System.currentTimeMillis();

    Backend(StubServer server) throws IOException {
        this.server = server;
        config = server.load("config.json");
        countries = server.load("countries.json");
        content = server.load("catalogues.json");
        pages = server.load("pages.json");
        words = server.load("words.json").getAsJsonObject("words");
        for (String list : new String[]{"catalogues", "journeys"}) {
            for (JsonElement catalogue : content.getAsJsonArray(list)) {
                int catalogueId = catalogue.getAsJsonObject().get("catalogueId").getAsInt();
                catalogues.put(catalogueId, catalogue.getAsJsonObject());
                for (JsonElement category : catalogue.getAsJsonObject().getAsJsonArray("categories")) {
                    int categoryId = category.getAsJsonObject().get("categoryId").getAsInt();
                    category.getAsJsonObject().addProperty("catalogueId", catalogueId);
                    for (JsonElement p : category.getAsJsonObject().getAsJsonArray("products")) {
                        JsonObject product = p.getAsJsonObject();
                        product.addProperty("catalogueId", catalogueId);
                        product.addProperty("categoryId", categoryId);
                        products.put(product.get("productId").getAsInt(), product);
                        int count = 0;
                        for (JsonElement chapter : product.getAsJsonArray("chapters")) {
                            for (JsonElement t : chapter.getAsJsonObject().getAsJsonArray("topics")) {
                                JsonObject topic = t.getAsJsonObject();
                                topic.addProperty("catalogueId", catalogueId);
                                topic.addProperty("categoryId", categoryId);
                                topic.addProperty("productId", product.get("productId").getAsInt());
                                topics.put(topic.get("trendId").getAsInt(), topic);
                                count++;
                            }
                        }
                        // Counted over every chapter's topics; completion divides by it.
                        product.addProperty("productTopicCount", count);
                    }
                }
            }
        }
        // public classes start and end relative to the server's start, so one is always running
        long now = System.currentTimeMillis();
        JsonObject live = liveChatConfig();
        for (JsonElement element : pages.getAsJsonArray("publicVideoChats")) {
            JsonObject chat = element.getAsJsonObject();
            long start = now + chat.get("startsInMinutes").getAsLong() * 60_000;
            chat.addProperty("sts", start);
            chat.addProperty("ets", start + chat.get("durationMinutes").getAsLong() * 60_000);
            chat.addProperty("cts", now);
            chat.addProperty("sk", start);
            chat.addProperty("type", 2);
            // 5 for a class yet to start, 1 for one under way; ChatHandler recomputes it per
            // request and gives 2 after ets.
            chat.addProperty("status", now < start ? 5 : 1);
            server.firestore.set(new String[]{live.get("projectId").getAsString(), "publicChats", chat.get("id").getAsString()}, chat);
        }
    }

    synchronized String newId(String prefix) {
        return prefix + (++ids);
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", message);
        return error;
    }

    static JsonArray list(JsonElement array) {
        return array == null || !array.isJsonArray() ? new JsonArray() : array.getAsJsonArray();
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static int number(JsonObject object, String key, int fallback) {
        return (int) longNumber(object, key, fallback);
    }

    static long longNumber(JsonObject object, String key, long fallback) {
        try {
            String value = text(object, key);
            // Goes through BigDecimal, so "12", 12 and 12.9 all give 12; a missing, JSON null or
            // non-numeric value gives the fallback.
            return value == null ? fallback : new BigDecimal(value).longValue();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The element of the array whose key holds the value, or null. */
    static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (value != null && value.equals(text(element.getAsJsonObject(), key)))
                return element.getAsJsonObject();
        }
        return null;
    }

    JsonObject liveChatConfig() {
        return server.db.get(new String[]{"config", "liveChat", "live"}).getAsJsonObject();
    }

    // ---- countries, groups, users

    JsonObject country(String isoCode) {
        JsonArray list = countries.getAsJsonArray("countries");
        JsonObject country = find(list, "isoCode", isoCode == null ? null : isoCode.toUpperCase());
        return country != null ? country : find(list, "isoCode", countries.get("defaultCountry").getAsString());
    }

    JsonObject group(int groupId) {
        JsonObject group = find(config.getAsJsonArray("groups"), "groupId", String.valueOf(groupId));
        return group != null ? group : find(config.getAsJsonArray("groups"), "groupId", config.get("defaultGroupId").getAsString());
    }

    JsonObject user(String userName) {
        return userName == null ? null : users.get(userName);
    }

    JsonObject findUser(String key, String value) {
        for (JsonObject user : users.values()) {
            if (value != null && !value.isEmpty() && value.equals(text(user, key)))
                return user;
        }
        return null;
    }

    /** A new learner, in the group that a deep link or a carrier sent, else in the default group. */
    JsonObject createUser(String contactNo, String countryIsoCode, int groupId) {
        JsonObject user = new JsonObject();
        user.addProperty("userName", "learner" + (users.size() + 1));
        user.addProperty("contactNo", contactNo);
        user.addProperty("countryCode", country(countryIsoCode).get("isoCode").getAsString());
        user.addProperty("role", 1);
        joinGroup(user, group(groupId).get("groupId").getAsInt());
        user.addProperty("creationDate", System.currentTimeMillis());
        users.put(user.get("userName").getAsString(), user);
        return user;
    }

    /**
     * Puts a new learner in the group: where the group has several course languages, with its
     * first (the app then asks the learner to choose), else with none (0).
     */
    void joinGroup(JsonObject user, int groupId) {
        List<Integer> languages = new ArrayList<>();
        for (JsonElement language : config.getAsJsonArray("groupLanguages")) {
            if (language.getAsJsonObject().get("groupId").getAsInt() == groupId)
                languages.add(language.getAsJsonObject().get("groupLanguageId").getAsInt());
        }
        user.addProperty("groupId", groupId);
        // Example: language ids 7 and 9 for the group give 7; only 7 gives 0.
        user.addProperty("groupLanguageId", languages.size() > 1 ? languages.get(0) : 0);
    }

    /** The fields of the app's LoginResponse for this user. */
    JsonObject loginResponse(JsonObject user, boolean created) {
        JsonObject response = new JsonObject();
        for (String key : new String[]{"userName", "creationDate", "groupId", "groupLanguageId", "role"})
            response.add(key, user.get(key));
        response.addProperty("isOtherCountry", !countries.get("defaultCountry").getAsString().equals(text(user, "countryCode")));
        response.addProperty("isProfileMandatory", group(number(user, "groupId", 0)).get("isProfileMandatory").getAsInt());
        response.addProperty("isFirstLogin", created ? 1 : 0);
        response.addProperty("isUserOld", created ? 0 : 1);
        return response;
    }

    /** The app's RemotePageUserData of the user for the page. */
    JsonObject pageUserData(String userName, String pageId) {
        return pageUserData.computeIfAbsent(userName + "/" + pageId, k -> {
            JsonObject data = new JsonObject();
            data.addProperty("page", pageId);
            data.addProperty("isPageCompleted", false);
            data.addProperty("isPageDeferredPermanently", false);
            return data;
        });
    }

    // ---- content

    JsonObject catalogue(int catalogueId) {
        return catalogues.get(catalogueId);
    }

    JsonObject product(int productId) {
        return products.get(productId);
    }

    JsonObject topic(int topicId) {
        return topics.get(topicId);
    }

    List<JsonObject> catalogues(String list, int groupId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement catalogue : content.getAsJsonArray(list)) {
            if (catalogue.getAsJsonObject().get("groupId").getAsInt() == groupId)
                found.add(catalogue.getAsJsonObject());
        }
        return found;
    }

    List<JsonObject> products(int catalogueId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject product : products.values()) {
            if (product.get("catalogueId").getAsInt() == catalogueId)
                found.add(product);
        }
        return found;
    }

    /** The app's ProductChapter: a product's chapters with their topics. */
    JsonObject productChapters(JsonObject product) {
        JsonObject chapters = new JsonObject();
        chapters.add("categoryId", product.get("categoryId"));
        chapters.add("productId", product.get("productId"));
        chapters.add("chapters", product.get("chapters"));
        return chapters;
    }

    // ---- progress and reports

    void saveTopicStatus(String userName, JsonObject request) {
        int topicId = number(request, "topicId", -1);
        String key = userName + "/" + topicId;
        JsonObject status = topicStatuses.get(key);
        if (status == null) {
            status = new JsonObject();
            status.addProperty("topicId", topicId);
            status.addProperty("topicCount", 0);
            topicStatuses.put(key, status);
        }
        int progress = number(request, "progressStatus", 0);
        status.addProperty("status", progress);
        status.add("sessionId", request.get("sessionId"));
        // Completing a topic twice, saving status 3 each time, leaves topicCount at 2.
        if (progress == TOPIC_COMPLETED)
            status.addProperty("topicCount", status.get("topicCount").getAsInt() + 1);
    }

    void saveSessionReport(String userName, JsonObject request, JsonObject scores) {
        JsonObject report = new JsonObject();
        report.add("sessionId", request.get("sessionId"));
        report.add("sessionType", request.get("sessionType"));
        report.add("timeStamp", request.get("timeStamp"));
        report.addProperty("rightCount", number(scores, "rightAnswersCount", 0));
        report.addProperty("wrongCount", number(scores, "wrongAnswersCount", 0));
        report.add("rightCountNormalized", scores.has("rightAnswersCountNormalised") ? scores.get("rightAnswersCountNormalised") : new JsonPrimitive(0));
        topicReports.computeIfAbsent(userName + "/" + number(request, "topicId", -1), k -> new JsonArray()).add(report);
    }

    /** The app's TopicsItem for each topic of the product the user has a status or a report for. */
    JsonArray topicItems(String userName, JsonObject product) {
        JsonArray items = new JsonArray();
        for (JsonElement chapter : product.getAsJsonArray("chapters")) {
            for (JsonElement topic : chapter.getAsJsonObject().getAsJsonArray("topics")) {
                String key = userName + "/" + topic.getAsJsonObject().get("trendId").getAsInt();
                JsonObject status = topicStatuses.get(key);
                JsonArray reports = topicReports.get(key);
                if (status == null && reports == null)
                    continue;
                JsonObject item = status != null ? status.deepCopy() : new JsonObject();
                item.add("topicId", topic.getAsJsonObject().get("trendId"));
                if (reports != null) {
                    item.add("topicReport", reports.deepCopy());
                    if (!item.has("sessionId"))
                        item.add("sessionId", reports.get(reports.size() - 1).getAsJsonObject().get("sessionId"));
                }
                items.add(item);
            }
        }
        return items;
    }

    JsonObject productTopicReport(String userName, JsonObject product) {
        JsonObject report = new JsonObject();
        report.add("catalogueId", product.get("catalogueId"));
        report.add("categoryId", product.get("categoryId"));
        report.add("productId", product.get("productId"));
        report.add("topics", topicItems(userName, product));
        return report;
    }

    /** Completed topics of the product, in percent of all its topics. */
    int completion(String userName, JsonObject product) {
        int completed = 0;
        for (JsonElement item : topicItems(userName, product)) {
            if (number(item.getAsJsonObject(), "status", 0) == TOPIC_COMPLETED)
                completed++;
        }
        int count = product.get("productTopicCount").getAsInt();
        // Rounds down: 2 of 3 topics completed gives 66.
        return count == 0 ? 0 : completed * 100 / count;
    }

    // ---- plans and payments

    JsonArray payments(String userName) {
        return payments.computeIfAbsent(userName, k -> new JsonArray());
    }

    /** Records the payment request under its order id, with the status the payment got. */
    JsonObject recordPayment(String userName, JsonObject purchase, int status) {
        String orderId = text(purchase, "orderId");
        if (orderId == null)
            purchase.addProperty("orderId", orderId = newId("order"));
        JsonObject item = find(payments(userName), "orderId", orderId);
        if (item == null) {
            item = new JsonObject();
            item.addProperty("orderId", orderId);
            item.addProperty("slingTxnId", newId("txn"));
            payments(userName).add(item);
        }
        for (String key : new String[]{"amount", "catalogueId", "categoryId", "currencyCode", "paymentMode", "planId", "productId", "transactionId"}) {
            if (purchase.has(key))
                item.add(key, purchase.get(key));
        }
        item.addProperty("paymentMethodId", number(purchase, "inAppPaymentGatewayType", 0));
        item.addProperty("paymentStatus", status == PAYMENT_SUCCESS ? "SUCCESS" : status == PAYMENT_FAILED ? "FAILED" : "PENDING");
        item.addProperty("paymentStatusCode", status);
        item.addProperty("paymentTS", System.currentTimeMillis());
        return item;
    }

    /**
     * The user's subscriptions to the plan: one for each payment of it that succeeded and wasn't
     * cancelled, running for the plan's validity from the payment.
     */
    JsonArray subscriptions(String userName, JsonObject plan) {
        JsonArray subscriptions = new JsonArray();
        for (JsonElement element : payments(userName)) {
            JsonObject payment = element.getAsJsonObject();
            if (!"SUCCESS".equals(text(payment, "paymentStatus")) || payment.has("cancelled")
                    || !text(plan, "planId").equals(text(payment, "planId")))
                continue;
            long start = payment.get("paymentTS").getAsLong();
            JsonObject subscription = new JsonObject();
            subscription.add("planId", plan.get("planId"));
            subscription.addProperty("subscriptionStartTS", start);
            // planValidity counts days: a validity of 30 ends 2,592,000,000 ms after the payment.
            subscription.addProperty("subscriptionEndTS", start + plan.get("planValidity").getAsLong() * 86_400_000L);
            // Fixed at 1 for every subscription, with isRenewal always false and
            // subscribedProducts always empty.
            subscription.addProperty("subscriptionStatus", 1);
            subscription.addProperty("completedLiveSessionCount", number(payment, "liveSessionCount", 0));
            JsonArray productIds = new JsonArray();
            for (JsonObject product : products(plan.get("catalogueId").getAsInt()))
                productIds.add(product.get("productId"));
            subscription.add("productIds", productIds);
            subscription.add("subscribedProducts", new JsonArray());
            subscription.addProperty("isRenewal", false);
            subscriptions.add(subscription);
        }
        return subscriptions;
    }

    List<JsonObject> plans(int catalogueId) {
        List<JsonObject> plans = new ArrayList<>();
        for (JsonElement plan : content.getAsJsonArray("plans")) {
            if (plan.getAsJsonObject().get("catalogueId").getAsInt() == catalogueId)
                plans.add(plan.getAsJsonObject());
        }
        plans.sort((a, b) -> a.get("sortKey").getAsInt() - b.get("sortKey").getAsInt());
        return plans;
    }

    JsonObject plan(String planId) {
        return find(content.getAsJsonArray("plans"), "planId", planId);
    }

    /** The successful payment behind an active subscription of the user to the plan, or null. */
    JsonObject activePayment(String userName, String planId) {
        JsonObject plan = plan(planId);
        for (JsonElement element : payments(userName)) {
            JsonObject payment = element.getAsJsonObject();
            // Active means paid, not cancelled and less than planValidity days old; an unknown
            // plan id gives null.
            if (plan != null && "SUCCESS".equals(text(payment, "paymentStatus")) && !payment.has("cancelled") && planId.equals(text(payment, "planId"))
                    && payment.get("paymentTS").getAsLong() + plan.get("planValidity").getAsLong() * 86_400_000L > System.currentTimeMillis())
                return payment;
        }
        return null;
    }
}
