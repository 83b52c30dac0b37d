/*
 * Answers the app's device API from the shared Backend data. answer turns METHOD and path into one
 * key through route, matches it against the cases, and each case reads the request fields, checks
 * the user named by userName and builds the JSON reply; GET paths with a user name in them are
 * matched after the switch, and anything else returns null, which ApiHandler turns into a 404.
 * Besides the Backend, the handler keeps tutor sessions, presence statuses, feedback and ratings
 * in memory. session() creates sessions; acknowledgement, checkSessionValidity and extendSession
 * read and change them by sessionId. ApiHandler.handle calls answer inside synchronized(backend),
 * so these maps are changed by one request at a time.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static stubserver.Backend.error;
import static stubserver.Backend.find;
import static stubserver.Backend.list;
import static stubserver.Backend.longNumber;
import static stubserver.Backend.number;
import static stubserver.Backend.text;

/**
 * The app's device API (api/DeviceApi, base URL "su" = /su/): country and server configuration,
 * profiles, groups and codes, catalogues, topic statuses and reports, plans, payment history,
 * translations, and the one-to-one tutor sessions.
 */
class DeviceHandler extends ApiHandler {

    /**
     * Sessions keyed by sessionId, which session() takes from the creation time in milliseconds;
     * each holds studentId, tutorId, sessionDuration in minutes and endTimeStamp, and later the
     * posted acknowledgement and conversation.
     */
    private final Map<Long, JsonObject> sessions = new HashMap<>();
    /**
     * Value 1 marks a tutor free to take a session, and session() sets the chosen tutor to 2.
     */
    private final Map<String, Integer> presence = new HashMap<>(); // user -> the app's PresenceStatus ordinal
    /**
     * Every saved feedback request, in arrival order; getfeedback filters them by studentName and
     * keeps the last feedbackCnt.
     */
    private final JsonArray feedback = new JsonArray();
    /**
     * Ratings as the apps posted them, returned whole by GET device/rating.
     */
    private final JsonArray ratings = new JsonArray();

    DeviceHandler(Backend backend) {
        super(backend);
    }

    @Override
    Reply answer(String method, String[] path, JsonObject request, HttpExchange exchange) {
        // The user is looked up once for every route, and the cases that need one answer 401 or
        // 404 when it is null.
        String userName = text(request, "userName");
        JsonObject user = backend.user(userName);
        // route turns, say, GET device/cataloguetopics/12 into "GET device/cataloguetopics/#", so
        // one case covers every ID.
        switch (route(method, path)) {
            case "POST device/getserverconfigurations": {
                JsonObject country = backend.country(text(request, "countryISOCode"));
                JsonObject countryConfig = new JsonObject();
                // Only these three country settings are passed on to the app.
                for (String key : new String[]{"facebookEnabled", "googleEnabled", "fontType"})
                    countryConfig.add(key, country.get(key));
                JsonObject answer = new JsonObject();
                answer.add("chatServerConfiguration", backend.config.get("chatServerConfiguration"));
                answer.add("slingCountryConfiguration", countryConfig);
                return ok(answer);
            }
            case "GET device/ip": {
                // a loopback caller can't be placed: the data's default country answers
                JsonObject answer = new JsonObject();
                answer.add("country", backend.countries.get("defaultCountry"));
                // The caller's address is echoed as the server sees it.
                answer.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
                return ok(answer);
            }
            case "POST device/getapimappingforcountry": {
                JsonObject answer = new JsonObject();
                answer.add("countryAPIMappingList", backend.country(text(request, "countryCode")).get("partnerApis"));
                answer.addProperty("isSelfSMS", 0);
                return ok(answer);
            }
            case "POST device/profile":
                return user == null ? reply(404, error("No such user")) : ok(profile(user));
            case "POST device/v1/updateUserProfile":
                return updateProfile(user, request);
            case "POST device/updateUserProfilePic":
                if (user == null)
                    return reply(401, error("No such user"));
                // Only the action is stored, as sent; this route takes no picture.
                user.add("profilePicAction", request.get("profilePicAction"));
                return ok(new JsonObject());
            case "POST device/verifypromocode":
            case "POST device/subscribetopromocode":
                // institution and promo codes are licence keys: every one is refused as invalid
                return reply(400, error("Invalid code"));
            case "POST device/subscribecatalogue":
                // so are coupons (403: invalid or expired coupon)
                return reply(403, error("Invalid or expired coupon"));
            case "PUT device/applyLanguageGroup": {
                JsonObject language = find(backend.config.getAsJsonArray("groupLanguages"), "groupLanguageId", text(request, "groupLanguageId"));
                if (user == null)
                    return reply(401, error("No such user"));
                if (language == null)
                    return reply(404, error("No such group language"));
                // Applying a group language moves the user into that language's group as well.
                user.add("groupId", language.get("groupId"));
                user.add("groupLanguageId", language.get("groupLanguageId"));
                JsonObject answer = new JsonObject();
                answer.add("groupId", user.get("groupId"));
                answer.add("groupLanguageId", user.get("groupLanguageId"));
                return ok(answer);
            }
            case "POST device/getcatalogues":
                return user == null ? reply(401, error("No such user")) : ok(catalogues(user));
            case "POST device/getchaptertopics": {
                // A missing productId reads as -1.
                JsonObject product = backend.product(number(request, "productId", -1));
                return product == null ? reply(404, error("No such product")) : ok(backend.productChapters(product));
            }
            case "GET device/cataloguetopics/#": {
                // path[2] is the segment that route matched as "#".
                JsonObject catalogue = backend.catalogue(Integer.parseInt(path[2]));
                if (catalogue == null)
                    return reply(404, error("No such catalogue"));
                JsonArray chapters = new JsonArray();
                // One chapter listing per product of the catalogue, in the order backend.products
                // gives them.
                for (JsonObject product : backend.products(catalogue.get("catalogueId").getAsInt()))
                    chapters.add(backend.productChapters(product));
                JsonObject answer = new JsonObject();
                answer.add("catalogueId", catalogue.get("catalogueId"));
                answer.add("productChapterList", chapters);
                return ok(answer);
            }
            case "POST device/savetopicstatus":
                // Both the user and the topic must exist before the status is saved.
                if (user == null || backend.topic(number(request, "topicId", -1)) == null)
                    return reply(400, error("Unknown user or topic"));
                backend.saveTopicStatus(userName, request);
                return ok(new JsonObject());
            case "POST device/savesessionreport":
                if (user == null || backend.topic(number(request, "topicId", -1)) == null)
                    return reply(400, error("Unknown user or topic"));
                // The report arrives as JSON text inside the "report" field and is parsed into an
                // object before saving.
                backend.saveSessionReport(userName, request, JsonParser.parseString(text(request, "report")).getAsJsonObject());
                return ok(new JsonObject());
            case "POST device/getusercourseprogress": {
                // Without userName in the body, the user comes from the uid request header.
                String name = userName != null ? userName : exchange.getRequestHeaders().getFirst("uid");
                if (backend.user(name) == null)
                    return reply(401, error("No such user"));
                JsonArray progress = new JsonArray();
                for (JsonObject product : backend.products(number(request, "catalogueId", -1))) {
                    // Products the user has no topic items for are left out of the list.
                    if (backend.topicItems(name, product).size() == 0)
                        continue;
                    JsonObject item = new JsonObject();
                    for (String key : new String[]{"catalogueId", "categoryId", "productId"})
                        item.add(key, product.get(key));
                    item.addProperty("completionPercentage", backend.completion(name, product));
                    progress.add(item);
                }
                JsonObject answer = new JsonObject();
                answer.add("userCourseProgressList", progress);
                return ok(answer);
            }
            case "POST device/v1/paymentConfig":
                return user == null ? reply(401, error("No such user")) : ok(backend.config.get("paymentConfig"));
            case "POST device/getpaymenthistory": {
                if (user == null)
                    return reply(401, error("No such user"));
                // the history lists the payments that went through, as the app shows each as paid
                JsonArray history = new JsonArray();
                for (JsonElement payment : backend.payments(userName))
                    if ("SUCCESS".equals(text(payment.getAsJsonObject(), "paymentStatus")))
                        history.add(payment);
                JsonObject answer = new JsonObject();
                answer.add("paymentHistoryList", history);
                return ok(answer);
            }
            case "PUT session/livesessioncount": {
                // planId is read as a number and turned back into text, so a request without it
                // looks up plan "-1".
                JsonObject payment = backend.activePayment(userName, String.valueOf(number(request, "planId", -1)));
                if (payment == null)
                    return reply(404, error("No active subscription to this plan"));
                // The app's own count replaces the stored one; this is the count session()
                // compares with the plan's maxLiveSessions.
                payment.add("liveSessionCount", request.get("liveSessionCount"));
                return ok(new JsonObject());
            }
            case "POST device/gettranslationconfig": {
                if (user == null)
                    return reply(401, error("No such user"));
                // The copy lets one user's primaryTranslationCode be set without changing the
                // shared config.
                JsonObject answer = backend.config.getAsJsonObject("translation").deepCopy();
                // learners of a language group translate to its language by default
                JsonObject language = find(backend.config.getAsJsonArray("groupLanguages"), "groupLanguageId", text(user, "groupLanguageId"));
                // The group's locale becomes the primary code only when it is among the offered
                // languages.
                if (language != null && find(answer.getAsJsonArray("languages"), "language", text(language, "locale")) != null)
                    answer.add("primaryTranslationCode", language.get("locale"));
                return ok(answer);
            }
            case "POST device/gettranslation":
                return botTranslation(request);
            case "GET device/getChatRequestConfiguration":
                return ok(backend.config.get("chatRequestConfiguration"));
            case "POST device/session":
                return session(request);
            case "POST device/session/acknowledgement":
            case "POST device/conversation": {
                JsonObject session = sessions.get(longNumber(request, "sessionId", 0));
                if (session == null)
                    return reply(404, error("No such session"));
                // The whole request is stored, replacing any earlier one of the same kind; the
                // three-segment path is the acknowledgement and the two-segment one the
                // conversation. For example, an accept at time t with sessionDuration 10 sets the
                // end to t + 660000 ms.
                session.add(path.length == 3 ? "acknowledgement" : "conversation", request);
                // the session's time runs from the tutor's accept (status 2), and a minute more, so
                // that both apps' own timers end it before the server does
                if (path.length == 3 && number(request, "sessionAckStatus", 0) == 2)
                    session.addProperty("endTimeStamp", System.currentTimeMillis() + (number(session, "sessionDuration", 10) + 1) * 60_000L);
                return ok(new JsonObject());
            }
            case "POST device/checkSessionValidity": {
                long sessionId = longNumber(request, "sessionId", 0);
                JsonObject session = sessions.get(sessionId);
                JsonObject answer = new JsonObject();
                answer.addProperty("sessionId", sessionId);
                // A session is valid only while its stored end time is still ahead, and
                // sessionStatus mirrors validity as 1 or 0.
                answer.addProperty("validity", session != null && session.get("endTimeStamp").getAsLong() > System.currentTimeMillis());
                answer.addProperty("sessionStatus", answer.get("validity").getAsBoolean() ? 1 : 0);
                // a session the server never made is not valid
                return ok(answer);
            }
            case "POST device/extendSession": {
                JsonObject session = sessions.get(longNumber(request, "sessionId", 0));
                if (session == null)
                    return reply(404, error("No such session"));
                // Adds sessionExtendDuration minutes to the current end, so 5 adds 300000 ms; the
                // answer is the whole stored session.
                session.addProperty("endTimeStamp", session.get("endTimeStamp").getAsLong() + number(request, "sessionExtendDuration", 0) * 60_000L);
                return ok(session);
            }
            case "POST device/updatePresenceStatus":
                // The key is userJID, which session() treats as the tutor's id; a missing
                // presenceStatus stores 0.
                presence.put(text(request, "userJID"), number(request, "presenceStatus", 0));
                return ok(request);
            case "POST device/rating":
                ratings.add(request);
                return ok(new JsonObject());
            case "GET device/rating":
                // what the apps rated, for a look from outside
                return ok(ratings);
            case "POST device/savefeedback":
                feedback.add(request);
                return ok(new JsonObject());
            case "POST device/getfeedback": {
                // Feedback is matched on its studentName and sessions on their studentId, both
                // against this name; with no name, nothing matches.
                String student = text(request, "studentName");
                JsonArray own = new JsonArray();
                for (JsonElement item : feedback) {
                    if (student != null && student.equals(text(item.getAsJsonObject(), "studentName")))
                        own.add(item);
                }
                JsonArray latest = new JsonArray();
                // Keeps the last feedbackCnt items: with 5 stored and feedbackCnt 2, copying
                // starts at index 3. Without feedbackCnt all are kept, and a count above the size
                // starts at 0.
                for (int i = Math.max(0, own.size() - number(request, "feedbackCnt", own.size())); i < own.size(); i++)
                    latest.add(own.get(i));
                int completed = 0;
                // Counts every stored session of the student, whatever its end time.
                for (JsonObject session : sessions.values()) {
                    if (student != null && student.equals(text(session, "studentId")))
                        completed++;
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("completedSessionCount", completed);
                JsonObject studentUser = backend.user(student);
                // groupName is null for an unknown student.
                answer.add("groupName", studentUser == null ? null : backend.group(number(studentUser, "groupId", 0)).get("groupName"));
                answer.add("feedbackResponse", latest);
                return ok(answer);
            }
        }
        // Routes with the user's name in the path can't be switch cases, because route keeps a
        // non-numeric name as written.
        if (path.length == 4 && path[0].equals("device") && path[3].matches("\\d+") && method.equals("GET")) {
            // device/USER/producttopicreport/ID and device/USER/cataloguetopicreport/ID
            if (backend.user(path[1]) == null)
                return reply(401, error("No such user"));
            // path[3] holds digits only, as checked above.
            int id = Integer.parseInt(path[3]);
            if (path[2].equals("producttopicreport")) {
                JsonObject product = backend.product(id);
                return product == null ? reply(404, error("No such product")) : ok(backend.productTopicReport(path[1], product));
            }
            // Any other third segment falls through to the 404.
            if (path[2].equals("cataloguetopicreport"))
                return catalogueTopicReport(path[1], id);
        }
        // GET subscriptions/USER/plans/CATALOGUE lists the catalogue's plans with that user's
        // subscriptions.
        if (path.length == 4 && path[0].equals("subscriptions") && path[2].equals("plans") && method.equals("GET"))
            return plans(path[1], Integer.parseInt(path[3]));
        // null makes ApiHandler answer 404 with "No such endpoint".
        return null;
    }

    /**
     * Maps the stored user fields to the app's names (fullName becomes userFullName) and puts the
     * single groupId, as text, in the groups list.
     */
    private static JsonObject profile(JsonObject user) {
        JsonObject profile = new JsonObject();
        profile.add("userName", user.get("userName"));
        profile.add("email", user.get("email"));
        profile.add("userFullName", user.get("fullName"));
        profile.add("displayName", user.get("displayName"));
        profile.addProperty("role", text(user, "role"));
        profile.add("statusMessage", user.get("statusMessage"));
        profile.add("contactNo", user.get("contactNo"));
        profile.add("institute", user.get("institute"));
        profile.add("countryCode", user.get("countryCode"));
        JsonArray groups = new JsonArray();
        groups.add(text(user, "groupId"));
        profile.add("groups", groups);
        return profile;
    }

    /** Writes the fields named in isToBeUpdated (all sent ones when it is missing), drops those in isToBeDeleted. */
    private Reply updateProfile(JsonObject user, JsonObject request) {
        if (user == null)
            return reply(401, error("No such user"));
        String displayName = text(request, "displayName");
        // Another user holding the requested displayName blocks the whole update with 422, while
        // the user's own current name passes.
        JsonObject other = backend.findUser("displayName", displayName);
        if (other != null && other != user)
            return reply(422, error("The display name is taken"));
        JsonArray update = list(request.get("isToBeUpdated"));
        // Each pair holds the stored field name and the key the app uses for that field in
        // isToBeUpdated and isToBeDeleted.
        String[][] fields = {{"displayName", "KEY_DISPLAY_NAME"}, {"fullName", "KEY_FULL_NAME"}, {"email", "KEY_EMAIL"}};
        for (String[] field : fields) {
            // the app names the fields to change or delete by its keys (UpdateUserProfileRequestResponse)
            if (request.has(field[0]) && (update.size() == 0 || update.contains(new JsonPrimitive(field[1]))))
                user.add(field[0], request.get(field[0]));
            // Deleting runs after writing, so a field that is both sent and named in isToBeDeleted
            // ends up removed.
            if (list(request.get("isToBeDeleted")).contains(new JsonPrimitive(field[1])))
                user.remove(field[0]);
        }
        JsonObject answer = new JsonObject();
        // The answer shows the fields as stored after the changes.
        for (String key : new String[]{"userName", "displayName", "fullName", "email"})
            answer.add(key, user.get(key));
        return ok(answer);
    }

    /** The app's DeviceCatalogueResponse: the user's group's catalogues, each product with the user's progress. */
    private JsonObject catalogues(JsonObject user) {
        // A user without a groupId reads as group 0.
        JsonObject group = backend.group(number(user, "groupId", 0));
        JsonArray catalogues = new JsonArray();
        for (JsonObject catalogue : backend.catalogues("catalogues", group.get("groupId").getAsInt())) {
            // The copy lets chapters be removed and productProgress added without touching the
            // stored catalogue.
            JsonObject copy = catalogue.deepCopy();
            for (JsonElement category : copy.getAsJsonArray("categories")) {
                for (JsonElement product : category.getAsJsonObject().getAsJsonArray("products")) {
                    int productId = product.getAsJsonObject().get("productId").getAsInt();
                    product.getAsJsonObject().remove("chapters");
                    product.getAsJsonObject().addProperty("productProgress", backend.completion(text(user, "userName"), backend.product(productId)));
                }
            }
            catalogues.add(copy);
        }
        JsonObject answer = new JsonObject();
        // timeStamp is the time of this answer.
        answer.addProperty("timeStamp", System.currentTimeMillis());
        answer.add("catalogues", catalogues);
        // The group's feature flags are copied into the answer unchanged.
        for (String key : new String[]{"isExpertChatEnabled", "isUtterLiveChatEnabled", "isJourneyEnabled", "isShareDialogEnabled", "isUtterNotificationsEnabled"})
            answer.add(key, group.get(key));
        return answer;
    }

    private Reply catalogueTopicReport(String userName, int catalogueId) {
        JsonObject catalogue = backend.catalogue(catalogueId);
        if (catalogue == null)
            return reply(404, error("No such catalogue"));
        JsonArray categories = new JsonArray();
        for (JsonElement category : catalogue.getAsJsonArray("categories")) {
            JsonArray reports = new JsonArray();
            for (JsonElement product : category.getAsJsonObject().getAsJsonArray("products")) {
                JsonObject report = backend.productTopicReport(userName, product.getAsJsonObject());
                // Products with no topics in the user's report are dropped, and a category left
                // with none is skipped below.
                if (report.getAsJsonArray("topics").size() > 0)
                    reports.add(report);
            }
            if (reports.size() == 0)
                continue;
            JsonObject item = new JsonObject();
            item.add("categoryId", category.getAsJsonObject().get("categoryId"));
            item.add("productTopicReportList", reports);
            categories.add(item);
        }
        JsonObject answer = new JsonObject();
        // The catalogueId is echoed from the path even when no category has any report.
        answer.addProperty("catalogueId", catalogueId);
        answer.add("categoryTopicReportList", categories);
        return ok(answer);
    }

    /** The app's ResPlanSubscriptions: the catalogue's plans, each with the user's subscriptions to it. */
    private Reply plans(String userName, int catalogueId) {
        JsonObject catalogue = backend.catalogue(catalogueId);
        if (backend.user(userName) == null || catalogue == null)
            return reply(404, error("Unknown user or catalogue"));
        JsonArray plans = new JsonArray();
        boolean everPaid = false;
        // Every plan lists all of the catalogue's products as available, so the list is the same
        // for each plan.
        for (JsonObject data : backend.plans(catalogueId)) {
            JsonObject plan = data.deepCopy();
            JsonArray productIds = new JsonArray();
            for (JsonObject product : backend.products(catalogueId))
                productIds.add(product.get("productId"));
            plan.add("availbleForProducts", productIds);
            plan.add("subscribedProducts", backend.subscriptions(userName, data));
            plans.add(plan);
        }
        // isEverPaid is true once any payment of the user succeeded, for any plan or catalogue.
        for (JsonElement payment : backend.payments(userName))
            everPaid |= "SUCCESS".equals(text(payment.getAsJsonObject(), "paymentStatus"));
        // The plan labels are copied as the base of the answer, so their fields sit beside
        // catalogueId and planList.
        JsonObject answer = backend.content.getAsJsonObject("planLabels").deepCopy();
        answer.addProperty("catalogueId", catalogueId);
        // The stored 1 becomes true and any other number false.
        answer.addProperty("isCatalogueSubscription", catalogue.get("isCatalogueSubscription").getAsInt() == 1);
        answer.addProperty("isEverPaid", everPaid);
        answer.add("planList", plans);
        if (plans.size() > 0) {
            // The first plan is offered as the default and the last as the popular one; with one
            // plan both are the same, and with none both are absent.
            answer.addProperty("defaultPlan", number(plans.get(0).getAsJsonObject(), "planId", 0));
            answer.addProperty("popularPlan", number(plans.get(plans.size() - 1).getAsJsonObject(), "planId", 0));
        }
        return ok(answer);
    }

    /** The bubble's text in the asked language, from the translations its bot script carries. */
    private Reply botTranslation(JsonObject request) {
        JsonObject answer = new JsonObject();
        answer.add("bubbleId", request.get("bubbleId"));
        answer.add("text", request.get("text"));
        // The bot script is read from the stub server's S3 store under BUCKET/bots/scripts/BOT, as
        // UTF-8 JSON whose Bubbles list is searched by id.
        byte[] script = backend.server.s3.get(text(request, "bucket") + "/bots/scripts/" + text(request, "botName"));
        if (script != null) {
            JsonObject bubble = find(list(JsonParser.parseString(new String(script, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("Bubbles")), "id", text(request, "bubbleId"));
            JsonObject translations = bubble == null || !bubble.has("translations") ? null : bubble.getAsJsonObject("translations");
            String translated = text(translations, text(request, "language"));
            // When a translation is found, the answer is 200 with an empty fontType; otherwise it
            // is 422 and carries the original text and an errorMessage.
            if (translated != null) {
                answer.addProperty("translatedText", translated);
                answer.addProperty("fontType", "");
                return ok(answer);
            }
        }
        answer.addProperty("errorMessage", "No translation of this bubble into " + text(request, "language"));
        return reply(422, answer);
    }

    /**
     * A learner's request for a one-to-one session with a tutor: refused (403) without a plan that
     * has live sessions left; else the first available tutor who hasn't turned it down takes it,
     * and with none the answer carries session id 0.
     */
    private Reply session(JsonObject request) {
        String learner = text(request, "sessionRequestor");
        boolean sessionsLeft = false;
        // The learner may go on when at least one plan has an active payment whose
        // liveSessionCount is below the plan's maxLiveSessions: 3 used of 4 passes, 4 of 4 does
        // not.
        for (JsonElement plan : backend.content.getAsJsonArray("plans")) {
            JsonObject payment = backend.activePayment(learner, text(plan.getAsJsonObject(), "planId"));
            sessionsLeft |= payment != null && number(payment, "liveSessionCount", 0) < number(plan.getAsJsonObject(), "maxLiveSessions", 0);
        }
        if (!sessionsLeft)
            return reply(403, error("No plan with live sessions left"));
        JsonObject answer = new JsonObject();
        // Id 0 stays in the answer when no tutor qualifies.
        answer.addProperty("sessionId", 0);
        // Tutors are tried in the HashMap's order, which is unspecified, so which free tutor is
        // picked is not fixed. Only status 1 counts, and the learner and anyone in
        // sessionRejectorList are skipped.
        for (Map.Entry<String, Integer> tutor : presence.entrySet()) {
            if (tutor.getValue() != 1 || tutor.getKey().equals(learner) || list(request.get("sessionRejectorList")).contains(new JsonPrimitive(tutor.getKey())))
                continue;
            long now = System.currentTimeMillis();
            JsonObject session = new JsonObject();
            // The current time in milliseconds becomes the session's id and its key in sessions.
            session.addProperty("sessionId", now);
            session.addProperty("studentId", learner);
            session.addProperty("tutorId", tutor.getKey());
            int minutes = number(request, "sessionDuration", 10);
            session.addProperty("sessionDuration", minutes);
            // The end starts at now plus the requested minutes, 10 by default (600000 ms); the
            // tutor's accept later resets it with a minute more.
            session.addProperty("endTimeStamp", now + minutes * 60_000L);
            sessions.put(now, session);
            // Setting the chosen tutor to 2 makes later requests pass them by.
            presence.put(tutor.getKey(), 2);
            answer.addProperty("sessionId", now);
            answer.addProperty("startTimeStamp", now);
            answer.addProperty("sessionAcceptorId", tutor.getKey());
            break;
        }
        return ok(answer);
    }
}
