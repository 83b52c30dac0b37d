package com.dordavia.sling.jobs;

import android.app.Activity;
import android.content.Intent;

import com.dordavia.sling.Start;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.model.LoginDirectRequest;
import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.types.LoginProvider;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.util.AppConstants;
import com.dordavia.sling.util.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static com.dordavia.sling.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The logged-in setup the job tests share. */
final class Session {

    private Session() {
    }

    /** Signs in with Google (signIn) and goes on as the login screen does; returns the catalogue screen it opens. */
    static Activity logIn() throws IOException, JSONException {
        return logIn(1);
    }

    /** As logIn, for a learner whose deep link's group key puts him in the group. */
    static Activity logIn(int groupId) throws IOException, JSONException {
        signIn(new JSONObject().put("googleId", "g-payer").put("fullName", "Ravi Payer").put("emailId", "ravi@example.com").put("groupId", groupId));
        CatalogueController.getInstance().handleCatalogueScreenFlow(RuntimeEnvironment.getApplication(), null, false);
        Intent next = Start.runUntilIdle();
        assertEquals(ScrCatalogue.class.getName(), next.getComponent().getClassName());
        Activity catalogue = Robolectric.buildActivity(ScrCatalogue.class, next).setup().get();
        assertTrue(waitFor(() -> !PlanStore.getInstance().getAllPlans().isEmpty()));
        return catalogue;
    }

    /**
     * Signs in with the Google account (googleId, fullName, emailId; groupId, a deep link's group
     * key, if any) through LoginController and connects, as the login screen does once the splash
     * screen has the server addresses and the chat server configuration; returns the user name.
     */
    static String signIn(JSONObject account) throws IOException, JSONException {
        SettingsManager settings = SettingsManager.getInstance();
        CommunicationController connection = CommunicationController.getInstance();
        assertTrue(waitFor(() -> settings.getObject("BASE_URLS", ServerBaseUrls.class) != null
                && AppConfigurationController.getInstance().getStorageConfiguration() != null));
        connection.fetchServerConfig();
        assertTrue(waitFor(() -> connection.getServerConfiguration() != null));
        if (account.has("groupId")) {
            // as Branch hands the app the link it was installed from
            settings.putString("BRANCH_REFERRAL_PAYLOAD", new JSONObject().put("utter_group_id", account.get("groupId")).toString());
        }
        LoginController login = LoginController.getInstance();
        login.setLoginMethod("google_login");
        login.requestDirectLogin(new LoginDirectRequest(login.getGroupIdFromDeepLink(), "IN", AppConstants.getVersionCode(), LoginProvider.google.ordinal(),
                account.getString("googleId"), account.getString("fullName"), account.optString("emailId"), "", "google_login", login.getInstallReferrerInfo()));
        assertTrue(waitFor(() -> !settings.getString("CHAT_SERVER_USER_NAME", "").isEmpty()));
        String userName = settings.getString("CHAT_SERVER_USER_NAME", "");
        connection.connectToServer(userName);
        login.completeLogin(null);
        return userName;
    }
}
