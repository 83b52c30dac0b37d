package stubserver;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * For the tests alone: the stub server that Start.Host starts for each test, shared with the
 * test's sandbox, and the payments that no payment stand-in grants.
 */
public final class TestServer {

    private static StubServer running;

    private TestServer() {
    }

    public static StubServer start(int port) throws IOException {
        return running = StubServer.start(port);
    }

    /** Records that the user paid for the plan, as a paying learner has. */
    public static void recordPaidPlan(String userName, String planId) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("planId", planId);
        running.backend.recordPayment(userName, purchase, Backend.PAYMENT_SUCCESS);
    }
}
