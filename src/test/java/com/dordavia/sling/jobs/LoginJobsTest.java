package com.dordavia.sling.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavia.sling.R;
import com.dordavia.sling.Start;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.service.UtterFirebaseMessagingService;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrLanguageSelection;
import com.dordavia.sling.ui.ScrLogin;
import com.dordavia.sling.ui.ScrSettings;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.util.SettingsManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dordavia.sling.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in from the start, as a new user does it, against the stub server: phone, carrier, Google and Facebook logins, sign-out and a blocked user. */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobsTest {

    /** What the stub server prints: the SMS it "sends". */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void readServerOutput() {
        console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(console);
    }

    @Test
    public void phoneOtpLogin() {
        // Play services hands the app its messaging token as it starts
        Robolectric.setupService(UtterFirebaseMessagingService.class).onNewToken("google-token");
        // the learner came by a link of the South India group, which teaches in Tamil and Telugu
        SettingsManager.getInstance().putString("BRANCH_REFERRAL_PAYLOAD", "{\"utter_group_id\": \"3\"}");
        Activity splash = Start.launch().get(0);
        assertEquals(ScrSplash.class, splash.getClass());
        Activity login = open(click(splash, R.id.btnWalkthroughLogin));
        assertEquals(ScrLogin.class, login.getClass());

        // an empty number can't be sent
        assertFalse(login.findViewById(R.id.btnNext).isEnabled());
        type(login, R.id.etMobileNo, "9876543210");
        assertTrue(login.findViewById(R.id.btnNext).isEnabled());
        login.findViewById(R.id.btnNext).performClick();
        assertTrue(waitFor(() -> login.findViewById(R.id.etVerificationCode) != null));
        String code = smsCode();
        assertNotNull(code);

        // a wrong code: the app's error
        type(login, R.id.etVerificationCode, code.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.btnNext).performClick();
        assertTrue(waitFor(() -> dialogText().contains(login.getString(R.string.error_verification_code_not_matching))));

        type(login, R.id.etVerificationCode, code);
        login.findViewById(R.id.btnNext).performClick();
        // the new learner joins the link's group, which asks for the course language first
        Intent next = Start.runUntilIdle();
        assertNotNull(next);
        assertEquals(ScrLanguageSelection.class.getName(), next.getComponent().getClassName());
        SettingsManager settings = SettingsManager.getInstance();
        assertTrue(settings.getBoolean("USER_LOGGED_IN", false));
        assertNotNull(CommunicationController.getInstance().getServerConfiguration());
        assertTrue(waitFor(() -> settings.getString("GCM_TOKEN_SENT_TO_SERVER", "").equals("google-token") && !settings.getString("SUPPORTED_LANGUAGES", "").isEmpty()));
    }

    @Test
    public void carrierAutoLogin() {
        // a phone with a Myanmar SIM, on the network of a carrier the server maps for Myanmar
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("mm");
        Activity login = open(click(Start.launch().get(0), R.id.btnWalkthroughLogin));

        // the app finds the number through the carrier and signs in with it, untouched
        Intent next = Start.runUntilIdle();
        assertNotNull(next);
        assertEquals(ScrCatalogue.class.getName(), next.getComponent().getClassName());
        assertEquals("9791234567", ((EditText) login.findViewById(R.id.etMobileNo)).getText().toString());
        assertEquals("MM", SettingsManager.getInstance().getString("USER_COUNTRY", ""));
        assertTrue(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false));
    }

    @Test
    public void googleLogin() {
        Intent next = socialLogin(R.id.rlGoogleLogin, "Sign in", "Name", "Asha Rao", "E-mail", "asha@example.com");

        assertEquals(ScrCatalogue.class.getName(), next.getComponent().getClassName());
        assertEquals("google_login", SettingsManager.getInstance().getString("LOGIN_METHOD", ""));
        assertTrue(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false));

        // the next start: the signed-in user goes straight on to the catalogue
        List<Activity> screens = Start.launch();
        assertEquals(ScrCatalogue.class, screens.get(screens.size() - 1).getClass());
    }

    @Test
    public void facebookLoginThenSignOutAndReturn() {
        Activity catalogue = open(socialLogin(R.id.rlFacebookLogin, "Log in", "First name", "Asha", "Last name", "Rao"));
        assertEquals("facebook_login", SettingsManager.getInstance().getString("LOGIN_METHOD", ""));

        catalogue.findViewById(R.id.navSettings).performClick();
        Activity settings = open(Start.runUntilIdle());
        assertEquals(ScrSettings.class, settings.getClass());
        settings.findViewById(R.id.rlSignOut).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        Intent next = Start.runUntilIdle();
        assertEquals(ScrLogin.class.getName(), next.getComponent().getClassName());
        // in a clean task: back leaves no signed-in screen behind it
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", true));
        assertEquals("", SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", ""));

        // the next start: the returning user lands on the sign-in screen
        List<Activity> screens = Start.launch();
        assertEquals(ScrLogin.class, screens.get(screens.size() - 1).getClass());
    }

    @Test
    public void blockedUserIsSentToLogin() {
        Activity catalogue = open(socialLogin(R.id.rlGoogleLogin, "Sign in", "E-mail", "learner@example.com"));

        // the server blocks the user: its message reaches the app's messaging service
        RemoteMessage block = new RemoteMessage.Builder("server@fcm.googleapis.com").addData("message", "{\"notificationType\":\"LOGOUT_USER\"}").build();
        Robolectric.setupService(UtterFirebaseMessagingService.class).onMessageReceived(block);
        assertTrue(waitFor(() -> SettingsManager.getInstance().getBoolean("IS_USER_BLOCKED", false)));

        Activity activity = open(click(catalogue, R.id.llActivity));
        Intent next = Start.runUntilIdle();
        assertTrue(activity.isFinishing());
        Activity login = open(next);
        assertEquals(ScrLogin.class, login.getClass());
        assertTrue(dialogText().contains(login.getString(R.string.msg_account_suspended)));
        assertFalse(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", true));
    }

    @Test
    public void firstLoginChoosesTheCourseLanguage() {
        // the learner installed the app from a link of the South India group, which teaches in Tamil and Telugu
        SettingsManager.getInstance().putString("BRANCH_REFERRAL_PAYLOAD", "{\"utter_group_id\": \"3\"}");
        Intent next = socialLogin(R.id.rlGoogleLogin, "Sign in", "E-mail", "meera@example.com");

        assertEquals(ScrLanguageSelection.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(ScrLanguageSelection.EXTRA_ARRIVING_FROM, 0));
        Activity languages = open(next);
        assertTrue(waitFor(() -> Start.find(languages.getWindow().getDecorView(), "Learn in Telugu") != null));

        // the learner chooses Telugu and goes on: the server moves them, and the group's catalogue shows its courses
        ((View) Start.find(languages.getWindow().getDecorView(), "Learn in Telugu").getParent().getParent()).performClick();
        Activity catalogue = open(click(languages, R.id.btnNext));
        assertEquals(ScrCatalogue.class, catalogue.getClass());
        assertEquals(4, GroupController.getInstance().getGroupLanguageId(UserSessionManager.getInstance().getUserName()));
        assertTrue(waitFor(() -> Start.find(catalogue.getWindow().getDecorView(), "Saying hello") != null));
    }

    /**
     * A new user signs in from the start with the button's service: types the fields into the
     * service's sign-in stand-in and submits it; returns the screen the app opens then.
     */
    private static Intent socialLogin(int button, String submit, String... fields) {
        Activity login = open(click(Start.launch().get(0), R.id.btnWalkthroughLogin));
        assertTrue(login.findViewById(button).isShown());
        login.findViewById(button).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        Activity service = open(signIn);
        for (int i = 0; i < fields.length; i += 2) {
            fill(service, fields[i], fields[i + 1]);
        }
        clickText(service, submit);
        shadowOf(login).receiveResult(signIn, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
        return Start.runUntilIdle();
    }

    private static Activity open(Intent intent) {
        assertNotNull("no screen opened", intent);
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return Start.runUntilIdle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field with the hint. */
    private static void fill(Activity screen, String hint, String text) {
        for (View view : views(screen.getWindow().getDecorView())) {
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    private static void clickText(Activity screen, String text) {
        for (View view : views(screen.getWindow().getDecorView())) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : Start.visibleTexts(dialog.getWindow().getDecorView()).toString();
    }

    /** The code of the last SMS the server printed. */
    private String smsCode() {
        String code = null;
        synchronized (printed) {
            Matcher matcher = Pattern.compile("verification code is (\\w+)").matcher(printed.toString());
            while (matcher.find()) {
                code = matcher.group(1);
            }
        }
        return code;
    }
}
