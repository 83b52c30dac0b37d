package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import static stubserver.Backend.error;
import static stubserver.Backend.text;

/**
 * The app's payment subscription API (api/PaymentApi, base URL "psu" = /psu/): carrier billing
 * and cancelling a plan. The carriers can't be reached from here, so a carrier payment never
 * succeeds: it is recorded as failed, and the consent page (PagesHandler) says so.
 */
class PaymentHandler extends ApiHandler {

    PaymentHandler(Backend backend) {
        super(backend);
    }

    @Override
    Reply answer(String method, String[] path, JsonObject request, HttpExchange exchange) {
        switch (route(method, path)) {
            case "POST payment/gateway/initiatePayment":
            case "POST payment/oredookuwaitconsentpage": {
                JsonObject purchase = request.has("inAppPurchaseRequest") ? request.getAsJsonObject("inAppPurchaseRequest").deepCopy() : null;
                String userName = text(purchase, "userName");
                JsonObject plan = backend.plan(text(purchase, "planId"));
                if (backend.user(userName) == null || plan == null)
                    return reply(400, error("A known user and plan are needed"));
                boolean consent = path[1].equals("oredookuwaitconsentpage");
                JsonObject payment = backend.recordPayment(userName, purchase, consent ? Backend.PAYMENT_PENDING : Backend.PAYMENT_FAILED);
                JsonObject answer = new JsonObject();
                answer.add("planId", plan.get("planId"));
                answer.add("planName", plan.get("planTitle"));
                answer.add("amount", plan.get("amount"));
                answer.addProperty("userName", userName);
                answer.add("contactNo", backend.user(userName).get("contactNo"));
                answer.addProperty("transactionTimeStamp", String.valueOf(payment.get("paymentTS").getAsLong()));
                answer.add("orderId", payment.get("orderId"));
                answer.add("paymentMethodId", payment.get("paymentMethodId"));
                answer.add("paymentStatus", payment.get("paymentStatusCode"));
                if (consent)
                    answer.addProperty("consentUrl", backend.server.url() + "/du/consent/" + text(payment, "orderId"));
                else
                    answer.addProperty("errorMessage", "The carrier did not confirm the payment");
                return ok(answer);
            }
            case "POST payment/unsubscribe": {
                JsonObject payment = backend.activePayment(text(request, "userName"), text(request, "planId"));
                if (payment == null)
                    return reply(404, error("No active subscription to this plan"));
                payment.addProperty("cancelled", true);
                return ok(new JsonObject());
            }
        }
        return null;
    }
}
