package com.dordavia.sling.jobs;

import android.app.Activity;
import android.content.Intent;

import com.dordavia.sling.Start;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.util.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static com.dordavia.sling.Start.post;
import static com.dordavia.sling.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The logged-in setup the job tests share. */
final class Session {

    private Session() {
    }

    /**
     * Signs in at the server, stores the user as LoginController does after a login and goes on
     * as the login screen does; returns the catalogue screen it opens.
     */
    static Activity logIn() throws IOException, JSONException {
        return logIn(1);
    }

    /** As logIn, for a learner the server puts in the group (as a deep link's group key does). */
    static Activity logIn(int groupId) throws IOException, JSONException {
        assertTrue(waitFor(() -> AppConfigurationController.getInstance().getStorageConfiguration() != null));
        CommunicationController.getInstance().fetchServerConfig();
        assertTrue(waitFor(() -> CommunicationController.getInstance().getServerConfiguration() != null));
        JSONObject request = new JSONObject().put("googleId", "g-payer").put("contactNo", "+919800000002")
                .put("countryCode", "IN").put("fullName", "Ravi Payer").put("emailId", "ravi@example.com").put("groupId", groupId);
        String userName = signIn(request);
        SettingsManager.getInstance().putInt("LOGGED_USER_TYPE", 1);
        UserSessionManager.getInstance().cacheUser(new UtterUser(userName));
        GroupController.getInstance().saveGroupId(groupId);
        CatalogueController.getInstance().handleCatalogueScreenFlow(RuntimeEnvironment.getApplication(), null, false);
        Intent next = Start.runUntilIdle();
        assertEquals(ScrCatalogue.class.getName(), next.getComponent().getClassName());
        Activity catalogue = Robolectric.buildActivity(ScrCatalogue.class, next).setup().get();
        assertTrue(waitFor(() -> !PlanStore.getInstance().getAllPlans().isEmpty()));
        return catalogue;
    }

    /** Signs in at the server and stores the user as LoginController does after a login; returns its user name. */
    static String signIn(JSONObject request) throws IOException, JSONException {
        JSONObject response = new JSONObject(post("/lu/login/direct", request.toString()));
        String userName = response.getString("userName");
        LoginController.getInstance().setSignupDate(response.getLong("creationDate"));
        SettingsManager settings = SettingsManager.getInstance();
        settings.putString("CHAT_SERVER_USER_NAME", userName);
        settings.putString("LAST_LOGGED_USER_NAME", userName);
        settings.putString("USERS_DIRECTORY", userName);
        settings.putString("USER_COUNTRY", "IN");
        settings.putBoolean("USER_LOGGED_IN", true);
        UserSessionManager.getInstance().setUserName(userName);
        return userName;
    }
}
