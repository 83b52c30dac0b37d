package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static stubserver.Backend.number;
import static stubserver.Backend.text;

/**
 * The web pages the app shows and the outside services it calls by fixed address:
 * <ul>
 * <li>/du/learner/BASE64(USER) — the learner dashboard (api/LearnerApi), built from the user's
 * topic statuses and session reports,</li>
 * <li>/du/pages/PAGE?username=USER[&amp;score=N] — a remote page (an NPS question); answering it
 * completes the page for the user,</li>
 * <li>/du/consent/ORDER — a carrier's consent page, which can't take the payment here,</li>
 * <li>/language/translate/v2?target=LANG&amp;q=WORD — the translation service, and /wiki/WORD — the
 * dictionary pages, both from the word list in data/words.json,</li>
 * <li>/he/PARTNER — a carrier's header enrichment: the number of its line the request comes from
 * (the lines, by address, in data/countries.json), none for a caller off its network.</li>
 * </ul>
 */
class PagesHandler implements HttpHandler {

    private final Backend backend;

    PagesHandler(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = StubServer.segments(exchange);
        String context = exchange.getHttpContext().getPath();
        synchronized (backend) {
            if (context.equals("/language/translate/v2")) {
                translate(exchange);
                return;
            }
            if (context.equals("/he")) {
                carrierLine(exchange, path.length == 1 ? path[0] : "");
                return;
            }
            String page = null;
            if (context.equals("/wiki") && path.length == 1)
                page = wiki(path[0]);
            else if (path.length >= 2 && path[0].equals("learner")) // Base64 as the app encodes it: may hold "/" and end in a line break
                page = dashboard(new String(Base64.getMimeDecoder().decode(String.join("/", path).substring(8)), StandardCharsets.UTF_8));
            else if (path.length == 2 && path[0].equals("pages"))
                page = remotePage(path[1], StubServer.queryParam(exchange, "username"), StubServer.queryParam(exchange, "score"));
            else if (path.length == 2 && path[0].equals("consent"))
                page = consent(path[1]);
            if (page == null)
                StubServer.send(exchange, 404, "text/html", html("Not found", "<p>There is no such page.</p>"));
            else
                StubServer.send(exchange, 200, "text/html; charset=utf-8", page);
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Google Translate's v2 answer: the word's translation, or error 400 for a word or language the list lacks. */
    private void translate(HttpExchange exchange) throws IOException {
        String word = StubServer.queryParam(exchange, "q");
        // A word missing from data/words.json, or no q at all, gets error 400 here, unlike Google
        // Translate, which translates any text; no key parameter is read, while the real service
        // refuses a request without a valid key or token.
        JsonObject entry = word == null ? null : backend.words.getAsJsonObject(word.trim().toLowerCase());
        String translated = entry == null ? null : text(entry.getAsJsonObject("translations"), StubServer.queryParam(exchange, "target"));
        JsonObject answer = new JsonObject();
        if (translated == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("message", "No translation of \"" + word + "\" into " + StubServer.queryParam(exchange, "target"));
            answer.add("error", error);
            StubServer.sendJson(exchange, 400, answer);
            return;
        }
        JsonObject translation = new JsonObject();
        translation.addProperty("translatedText", translated);
        JsonArray translations = new JsonArray();
        translations.add(translation);
        JsonObject data = new JsonObject();
        data.add("translations", translations);
        answer.add("data", data);
        StubServer.sendJson(exchange, 200, answer);
    }

    /** The carrier's CarrierHEResponse for the caller's line: contactNumber and subsType, or {} off its network. */
    private void carrierLine(HttpExchange exchange, String partnerId) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        JsonObject answer = new JsonObject();
        for (JsonElement element : Backend.list(backend.countries.get("carrierLines"))) {
            JsonObject line = element.getAsJsonObject();
            if (partnerId.equals(text(line, "partnerId")) && address.equals(text(line, "address"))) {
                answer.add("contactNumber", line.get("contactNumber"));
                answer.add("subsType", line.get("subsType"));
            }
        }
        StubServer.sendJson(exchange, 200, answer);
    }

    private String wiki(String word) {
        JsonObject entry = backend.words.getAsJsonObject(word.toLowerCase());
        if (entry == null)
            return null;
        return html(word, "<div id=\"mw-content-text\"><h2><span class=\"mw-headline\" id=\"English\">English</span></h2><h3>"
                + escape(text(entry, "partOfSpeech")) + "</h3><ol><li>" + escape(text(entry, "meaning")) + "</li></ol></div>");
    }

    private String dashboard(String userName) {
        JsonObject user = backend.user(userName);
        if (user == null)
            return null;
        StringBuilder body = new StringBuilder();
        for (JsonObject catalogue : backend.catalogues("catalogues", number(user, "groupId", 0))) {
            body.append("<h2>").append(escape(text(catalogue, "catalogueName"))).append("</h2><table><tr><th>Course</th><th>Done</th>")
                    .append("<th>Lessons</th><th>Right answers</th></tr>");
            for (JsonObject product : backend.products(catalogue.get("catalogueId").getAsInt())) {
                int sessions = 0, right = 0, answered = 0;
                for (JsonElement item : backend.topicItems(userName, product)) {
                    for (JsonElement report : Backend.list(item.getAsJsonObject().get("topicReport"))) {
                        sessions++;
                        right += number(report.getAsJsonObject(), "rightCount", 0);
                        answered += number(report.getAsJsonObject(), "rightCount", 0) + number(report.getAsJsonObject(), "wrongCount", 0);
                    }
                }
                body.append("<tr><td>").append(escape(text(product, "productName"))).append("</td><td>")
                        .append(backend.completion(userName, product)).append("%</td><td>").append(sessions).append("</td><td>")
                        .append(answered == 0 ? "-" : right * 100 / answered + "%").append("</td></tr>");
            }
            body.append("</table>");
        }
        return html("Your activity", body.toString());
    }

    private String remotePage(String pageId, String userName, String score) {
        JsonObject page = Backend.find(backend.pages.getAsJsonArray("remotePages"), "_id", pageId);
        if (page == null || backend.user(userName) == null)
            return null;
        if (score != null) {
            backend.pageUserData(userName, pageId).addProperty("isPageCompleted", true);
            backend.pageUserData(userName, pageId).addProperty("score", score);
            return html("Thank you", "<p>Thank you for your answer.</p>");
        }
        StringBuilder form = new StringBuilder("<p>").append(escape(text(page, "title"))).append("</p>");
        for (int i = 0; i <= 10; i++)
            form.append("<a href=\"?username=").append(escape(userName)).append("&amp;score=").append(i).append("\">").append(i).append("</a> ");
        return html("Your opinion", form.toString());
    }

    private String consent(String orderId) {
        for (JsonArray payments : backend.payments.values()) {
            JsonObject payment = Backend.find(payments, "orderId", orderId);
            if (payment != null) {
                payment.addProperty("paymentStatus", "FAILED");
                payment.addProperty("paymentStatusCode", Backend.PAYMENT_FAILED);
                return html("Payment", "<p>The carrier can't be reached: no payment was taken for order " + escape(orderId) + ".</p>");
            }
        }
        return null;
    }
}
