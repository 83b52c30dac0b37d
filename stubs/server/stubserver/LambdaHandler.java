package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import static stubserver.Backend.error;
import static stubserver.Backend.find;
import static stubserver.Backend.list;
import static stubserver.Backend.number;
import static stubserver.Backend.text;

/**
 * The app's lambda API (api/LambdaApi, base URL "lu" = /lu/): sign-in by a code sent by SMS (the
 * SMS is a line on this server's output) or directly by Google, Facebook or carrier identity, FCM
 * tokens, group configuration and languages, payment records, remote pages and journeys.
 */
class LambdaHandler extends ApiHandler {

    private final SecureRandom random = new SecureRandom();

    LambdaHandler(Backend backend) {
        super(backend);
    }

    @Override
    Reply answer(String method, String[] path, JsonObject request, HttpExchange exchange) {
        JsonObject user = backend.user(text(request, "userName"));
        switch (route(method, path)) {
            case "GET app/configuration/s3":
                return ok(backend.server.db.get(new String[]{"config", "storage"}));
            case "POST fcm":
                if (user == null || text(request, "gcmToken") == null)
                    return reply(400, error("Unknown user or no token"));
                user.add("gcmToken", request.get("gcmToken"));
                JsonObject token = new JsonObject();
                token.add("gcmToken", request.get("gcmToken"));
                return reply(201, token);
            case "POST login/otp/request": {
                String contactNo = text(request, "contactNo");
                if (contactNo == null || contactNo.replaceAll("\\D", "").length() < 6)
                    return reply(400, error("Invalid phone number"));
                String code = String.format("%04d", random.nextInt(10_000)); // the app takes four characters
                backend.otps.put(contactNo, code);
                backend.otpCountries.put(contactNo, text(request, "countryCode"));
                // the SMS: with useHash the SMS Retriever's form, ending in the app's hash
                String hash = request.has("useHash") && request.get("useHash").getAsBoolean() ? " " + text(request, "hashKey") : "";
                System.out.println("SMS to " + contactNo + ": <#> Your verification code is " + code + hash);
                return ok(new JsonObject());
            }
            case "POST login/otp": {
                String contactNo = text(request, "contactNo");
                String code = backend.otps.get(contactNo);
                JsonObject answer;
                if (code == null || !code.equals(text(request, "otp"))) {
                    answer = new JsonObject();
                    answer.addProperty("isValidOTP", 0);
                    return ok(answer);
                }
                backend.otps.remove(contactNo);
                JsonObject found = backend.findUser("contactNo", contactNo);
                boolean created = found == null;
                if (created)
                    found = backend.createUser(contactNo, backend.otpCountries.get(contactNo), number(request, "groupId", -1));
                answer = backend.loginResponse(found, created);
                answer.addProperty("isValidOTP", 1);
                answer.addProperty("contactNo", contactNo);
                return reply(created ? 201 : 200, answer);
            }
            case "POST login/direct":
                return directLogin(request);
            case "GET user/groupconfig": {
                if (user == null)
                    return reply(401, error("No such user"));
                JsonObject group = backend.group(number(user, "groupId", 0));
                JsonObject answer = new JsonObject();
                answer.add("isProfileMandatory", group.get("isProfileMandatory"));
                answer.add("isExpertChatEnabled", group.get("isExpertChatEnabled"));
                return ok(answer);
            }
            case "GET group/languages": {
                JsonObject answer = new JsonObject();
                answer.add("groupLanguages", backend.config.get("groupLanguages"));
                return ok(answer);
            }
            case "POST payment/intiate":
                if (user == null)
                    return reply(401, error("No such user"));
                return ok(purchase(request, Backend.PAYMENT_PENDING));
            case "POST payment/inapppurchase":
                if (user == null)
                    return reply(401, error("No such user"));
                // a purchase counts only when its payment provider confirms it; none can be reached
                // from here (the billing and payment SDKs are stand-ins that answer unpaid)
                return ok(purchase(request, Backend.PAYMENT_FAILED));
            case "POST payment/checksum/paytm":
                return paytmChecksum(request);
            case "GET remotepages/device":
                return remotePages(text(request, "username"), number(request, "gId", -1));
            case "GET user/journey/catalogues":
                return journeys(text(request, "u"));
            case "GET user/journey/catalogues/#":
                return journey(text(request, "u"), Integer.parseInt(path[3]));
        }
        if (method.equals("PATCH") && path.length == 4 && route(method, path).startsWith("PATCH user/remotepage/device/"))
            return updateRemotePage(path[3], request);
        return null;
    }

    private Reply directLogin(JsonObject request) {
        JsonObject user = null;
        for (String key : new String[]{"googleId", "facebookId", "contactNo"}) {
            if (user == null && text(request, key) != null)
                user = backend.findUser(key, text(request, key));
        }
        boolean created = user == null;
        if (created) {
            if (text(request, "googleId") == null && text(request, "facebookId") == null && text(request, "contactNo") == null)
                return reply(400, error("No identity sent"));
            user = backend.createUser(text(request, "contactNo"), text(request, "countryCode"), number(request, "groupId", -1));
            for (String key : new String[]{"googleId", "facebookId", "fullName", "signupMethod"})
                user.add(key, request.get(key));
            user.add("email", request.get("emailId"));
        }
        JsonObject answer = backend.loginResponse(user, created);
        for (String key : new String[]{"googleId", "facebookId", "signupMethod"})
            answer.add(key, user.get(key));
        answer.add("emailId", user.get("email"));
        return reply(created ? 201 : 200, answer);
    }

    /** The app's PurchaseRequest as recorded, with the status the payment got. */
    private JsonObject purchase(JsonObject request, int status) {
        JsonObject purchase = request.deepCopy();
        backend.recordPayment(text(request, "userName"), purchase, status);
        purchase.addProperty("paymentStatus", status);
        purchase.addProperty("paymentTS", String.valueOf(System.currentTimeMillis()));
        return purchase;
    }

    /** Paytm's order parameters with the merchant's checksum over them (SHA-256 of the sorted pairs). */
    private Reply paytmChecksum(JsonObject request) {
        JsonObject paytm = backend.config.getAsJsonObject("paymentConfig").getAsJsonObject("Paytm").deepCopy();
        for (String key : new String[]{"ORDER_ID", "CUST_ID", "TXN_AMOUNT", "MOBILE_NO", "EMAIL"}) {
            if (request.has(key))
                paytm.add(key, request.get(key));
        }
        if (!paytm.has("ORDER_ID") || !paytm.has("CUST_ID") || !paytm.has("TXN_AMOUNT"))
            return reply(400, error("ORDER_ID, CUST_ID and TXN_AMOUNT are needed"));
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : paytm.entrySet())
            sorted.put(entry.getKey(), entry.getValue().getAsString());
        try {
            StringBuilder hex = new StringBuilder();
            // The digest runs over the TreeMap's printed form, such as {CUST_ID=c1, ORDER_ID=o1,
            // TXN_AMOUNT=10}, with no merchant key or salt, unlike Paytm's own checksum, which the
            // merchant's key goes into.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(sorted.toString().getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            paytm.addProperty("CHECKSUMHASH", hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return ok(paytm);
    }

    /** The group's remote pages the user hasn't finished, with what the user answered so far. */
    private Reply remotePages(String userName, int groupId) {
        if (backend.user(userName) == null)
            return reply(401, error("No such user"));
        JsonArray pages = new JsonArray();
        for (JsonElement element : backend.pages.getAsJsonArray("remotePages")) {
            JsonObject page = element.getAsJsonObject();
            JsonObject userData = backend.pageUserData(userName, text(page, "_id"));
            if (!list(page.get("groupIds")).contains(new JsonPrimitive(groupId))
                    || userData.get("isPageCompleted").getAsBoolean() || userData.get("isPageDeferredPermanently").getAsBoolean())
                continue;
            JsonObject copy = page.deepCopy();
            copy.add("userData", userData);
            pages.add(copy);
        }
        JsonObject answer = new JsonObject();
        answer.add("remotePages", pages);
        return ok(answer);
    }

    /** Stores the page's extras; intent 1 completes the page, 2 defers it for good, 3 defers it for now. */
    private Reply updateRemotePage(String userName, JsonObject request) {
        String pageId = text(request, "pageId");
        if (backend.user(userName) == null || find(backend.pages.getAsJsonArray("remotePages"), "_id", pageId) == null)
            return reply(400, error("Unknown user or page"));
        JsonObject data = backend.pageUserData(userName, pageId);
        if (request.has("extras"))
            data.add("extras", request.get("extras"));
        int intent = number(request, "intent", 0);
        if (intent == 1)
            data.addProperty("isPageCompleted", true);
        if (intent == 2)
            data.addProperty("isPageDeferredPermanently", true);
        return ok(data);
    }

    /** The app's RespAllJourneyCatalogues: the user's group's journeys, with the user's progress. */
    private Reply journeys(String userName) {
        JsonObject user = backend.user(userName);
        if (user == null)
            return reply(401, error("No such user"));
        JsonArray journeys = new JsonArray();
        for (JsonObject catalogue : backend.catalogues("journeys", number(user, "groupId", 0))) {
            JsonObject journey = new JsonObject();
            for (String key : new String[]{"catalogueId", "catalogueName", "catalogueDescription", "imageURL", "isPremiumCatalogue", "sortKey",
                    "isCertified", "isRecommendedJourney", "isSequentialUnlocking"})
                journey.add(key, catalogue.get(key));
            int topics = 0, completed = 0;
            for (JsonObject product : backend.products(catalogue.get("catalogueId").getAsInt())) {
                topics += product.get("productTopicCount").getAsInt();
                for (JsonElement item : backend.topicItems(userName, product))
                    completed += number(item.getAsJsonObject(), "status", 0) == Backend.TOPIC_COMPLETED ? 1 : 0;
            }
            journey.addProperty("topicCount", topics);
            journey.addProperty("progress", topics == 0 ? 0 : completed * 100 / topics);
            journey.addProperty("percentageCompleted", topics == 0 ? 0 : completed * 100.0 / topics);
            journeys.add(journey);
        }
        JsonObject answer = new JsonObject();
        answer.add("journeyCatalogues", journeys);
        return ok(answer);
    }

    /** The app's RespJourneyCatalogue: one journey with its categories, products, chapters and topics. */
    private Reply journey(String userName, int catalogueId) {
        JsonObject catalogue = backend.catalogue(catalogueId);
        if (backend.user(userName) == null || catalogue == null || !backend.content.getAsJsonArray("journeys").contains(catalogue))
            return reply(404, error("Unknown user or journey"));
        JsonObject journey = catalogue.deepCopy();
        int topics = 0, completed = 0;
        for (JsonObject product : backend.products(catalogueId)) {
            topics += product.get("productTopicCount").getAsInt();
            completed += backend.completion(userName, product) * product.get("productTopicCount").getAsInt() / 100;
        }
        // the app reads progress in percent (a journey is complete at 100), per journey and per product
        for (JsonElement category : journey.getAsJsonArray("categories"))
            for (JsonElement product : category.getAsJsonObject().getAsJsonArray("products"))
                product.getAsJsonObject().addProperty("productProgress",
                        backend.completion(userName, backend.product(product.getAsJsonObject().get("productId").getAsInt())));
        journey.addProperty("topicCount", topics);
        journey.addProperty("progress", topics == 0 ? 0 : completed * 100 / topics);
        journey.addProperty("timeStamp", System.currentTimeMillis());
        return ok(journey);
    }
}
