package com.dordavia.sling.api;

import android.app.Application;
import android.os.Bundle;

import com.dordavia.sling.Start;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.ProductTopicReportController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.livechat.LiveChatMessageFactory;
import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.model.catalogue.TopicStatusRequest;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.model.payment.CarrierBillingConfig;
import com.dordavia.sling.model.payment.CarrierBillingHelper;
import com.dordavia.sling.model.payment.PurchaseRequestBuilder;
import com.dordavia.sling.types.PaymentMethod;
import com.dordavia.sling.util.SettingsManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * One job per API group, each through the app's own controllers against the stub backend
 * (stubs/server): the app learns the backend's address from the Realtime Database as it does at
 * start, sends its requests through WebServiceHelper and parses the answers itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendApiTest {

    /** One backend for all the tests: the app's controllers are singletons that keep its address. */
    private static StubServer server;
    /** "CHANNEL/EVENT" of each event the app sent on channels 3 and 8, with its data. */
    private final Map<String, Object> events = new ConcurrentHashMap<>();
    private final List<EventListener> recorders = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        if (server == null)
            server = StubServer.start(0);
        // what UtterApp.onCreate sets first, for the app's settings and database
        UtterApp.appContext = RuntimeEnvironment.getApplication();
        UtterApp.dataDirectory = UtterApp.appContext.getApplicationInfo().dataDir;
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(UtterApp.appContext, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                .setApiKey("key").setProjectId("project").setDatabaseUrl(server.url() + "/db").build());
        for (final int channel : new int[]{3, 8}) {
            EventListener recorder = (eventId, data) -> {
                events.put(channel + "/" + eventId, data == null ? "" : data);
                return 3;
            };
            recorders.add(recorder);
            EventCenter.getInstance().getChannel(channel).register(recorder);
        }
        // what the app does once signed in to Firebase (UtterApp, event 223)
        AppConfigurationController.getInstance().attachBaseUrlsListener();
        AppConfigurationController.getInstance().attachAppUpgradeListener();
        AppConfigurationController.getInstance().syncStorageConfiguration(false);
        AppConfigurationController.getInstance().attachLiveChatListener();
        assertTrue(Start.waitFor(() -> {
            ServerBaseUrls urls = SettingsManager.getInstance().getObject("BASE_URLS", ServerBaseUrls.class);
            return urls != null && urls.getSu().startsWith(server.url())
                    && AppConfigurationController.getInstance().getStorageConfiguration() != null
                    && AppConfigurationController.getInstance().getLiveChatConfiguration() != null;
        }));
    }

    @After
    public void stopRecording() {
        EventCenter.getInstance().getChannel(3).unregister(recorders.get(0));
        EventCenter.getInstance().getChannel(8).unregister(recorders.get(1));
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    /** J1 (LambdaApi): the code the server sends by SMS signs a new learner in. */
    @Test
    public void signInWithTheCodeFromTheSms() {
        PrintStream console = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sms, true));
        try {
            LoginController.getInstance().requestOtp(UtterApp.appContext, "9876500001");
            assertTrue(Start.waitFor(() -> events.containsKey("8/194")));
        } finally {
            System.setOut(console);
        }
        Matcher code = Pattern.compile("SMS to 9876500001: .*code is (\\d{4})").matcher(sms.toString());
        assertTrue(sms.toString(), code.find());

        LoginController.getInstance().requestLoginOtp("9876500001", code.group(1), "IN", "91");
        assertTrue(Start.waitFor(() -> events.containsKey("8/196")));

        String userName = UserSessionManager.getInstance().getUserName();
        assertEquals(userName, SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", null));
        assertEquals("9876500001", UserSessionManager.getInstance().getUser(userName).getContactNo());
        assertTrue(LoginController.getInstance().isFirstLogin());
    }

    /** J6 (DeviceApi): a finished topic is kept by the server and comes back in the course report. */
    @Test
    public void finishedTopicComesBackInTheProductReport() throws IOException {
        String userName = signUp("device-learner");
        ProductTopicReportController.getInstance().fetchProductTopicReport(111);
        assertTrue(Start.waitFor(() -> events.containsKey("8/233"))); // no topic in the report yet

        ProductTopicReportController.getInstance().sendTopicStatus(new TopicStatusRequest(userName, 11111, 3, 77L, 1, 11, 111));
        assertTrue(Start.waitFor(() -> events.containsKey("3/9154")));
        assertEquals(200, ((WebServiceResult) events.get("3/9154")).getStatusCode());

        ProductTopicReportController.getInstance().fetchProductTopicReport(111);
        assertTrue(Start.waitFor(() -> events.containsKey("8/232")));

        assertEquals(1, events.get("8/232")); // the topics the app saved from the report
    }

    /** J8 (ChatApi): the learner opens a chat with an expert and the tutor's reply reaches the app. */
    @Test
    public void expertChatOpensAndTheTutorsReplyArrives() throws IOException {
        String userName = signUp("chat-learner");
        LiveChatCommunicationController.getInstance().startListening();
        LiveChatConversation question = LiveChatMessageFactory.getInstance().createTextConversation(true, "Can you help me with interviews?", false);

        LiveChatController.getInstance().createLiveChat(question, false, new ArrayList<>(), "Talk to an expert", "12111");
        assertTrue(Start.waitFor(() -> events.containsKey("8/253")));
        String chatId = LiveChatController.getInstance().getLiveChat().getId();
        post("/gu/api/chats/" + chatId + "/messages", "{\"text\":\"Of course, let's practise.\",\"tutor\":\"tutor1\"}");

        final List<LiveChatConversation> messages = new CopyOnWriteArrayList<>();
        LiveChatCommunicationController.getInstance().getCreationTimestampRef(true, false, chatId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        for (DataSnapshot message : snapshot.getChildren())
                            messages.add(message.getValue(LiveChatConversation.class));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        fail(error.getMessage());
                    }
                });
        assertTrue(Start.waitFor(() -> messages.size() == 2));
        LiveChatConversation reply = messages.get(0).getfromUser().equals("tutor1") ? messages.get(0) : messages.get(1);
        assertEquals("Of course, let's practise.", reply.getText());
        assertEquals(userName, (reply == messages.get(0) ? messages.get(1) : messages.get(0)).getfromUser());
    }

    /** J12 (PaymentApi): no carrier confirms a payment here, so the app is told it failed. */
    @Test
    public void carrierPaymentIsNotTaken() throws IOException {
        String userName = signUp("payment-learner");
        final List<Bundle> failures = new CopyOnWriteArrayList<>();
        CarrierBillingHelper.getInstance().startTransaction(new CarrierBillingConfig(new PurchaseRequestBuilder().setUserName(userName)
                .setPlanId("101").setAmount(299.0).setCatalogueId(1).setInAppPaymentGatewayType(PaymentMethod.Robi.getValue()).build()),
                new PaymentController.PaymentCallback() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        fail("paid");
                    }

                    @Override
                    public void onFailure(String message, Bundle bundle) {
                        failures.add(bundle);
                    }

                    @Override
                    public void onError(String message) {
                        fail(message);
                    }
                });
        assertTrue(Start.waitFor(() -> !failures.isEmpty()));
        assertFalse(failures.get(0).getBoolean("RESULT"));
        assertEquals("The carrier did not confirm the payment", failures.get(0).getString("PAYMENT_FAILURE_REASON"));
    }

    /** A learner made on the server (a Google sign-in), who is the app's current user. */
    private String signUp(String googleId) throws IOException {
        String answer = post("/lu/login/direct", "{\"googleId\":\"" + googleId + "\",\"countryCode\":\"IN\",\"signupMethod\":\"google_login\"}");
        String userName = JsonParser.parseString(answer).getAsJsonObject().get("userName").getAsString();
        UserSessionManager.getInstance().setUserName(userName);
        return userName;
    }

    private String post(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(path + " answered " + connection.getResponseCode(), connection.getResponseCode() < 300);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
