package com.dordavia.sling;

import android.app.Activity;

import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrLogin;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The app's start from the launcher, as Start runs it: where each kind of user lands. */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class)
public class AppStartTest {

    @Test
    public void firstRunShowsSplashWithSignInAfterCountryDetection() {
        List<Activity> screens = Start.launch();

        assertEquals(1, screens.size());
        Activity splash = screens.get(0);
        assertEquals(ScrSplash.class, splash.getClass());
        assertFalse(Start.visibleTexts(splash.findViewById(R.id.btnWalkthroughLogin)).isEmpty());
        assertFalse(SettingsManager.getInstance().getString("USER_COUNTRY", "").isEmpty());
    }

    @Test
    public void returningUserLandsOnLogin() {
        SettingsManager.getInstance().putString("LAST_LOGGED_USER_NAME", "learner1");

        List<Activity> screens = Start.launch();

        assertEquals(ScrSplash.class, screens.get(0).getClass());
        assertEquals(ScrLogin.class, screens.get(1).getClass());
    }

    @Test
    public void loggedInUserLandsOnCatalogue() {
        SettingsManager settings = SettingsManager.getInstance();
        settings.putString("CHAT_SERVER_USER_NAME", "learner1");
        settings.putString("LAST_LOGGED_USER_NAME", "learner1");
        settings.putString("USER_COUNTRY", "IN");
        settings.putBoolean("USER_LOGGED_IN", true);

        List<Activity> screens = Start.launch();

        assertEquals(ScrSplash.class, screens.get(0).getClass());
        assertEquals(ScrCatalogue.class, screens.get(1).getClass());
    }
}
