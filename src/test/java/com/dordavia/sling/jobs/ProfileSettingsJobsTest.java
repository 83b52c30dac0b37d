/*
 * Robolectric tests that begin each case from a logged-in catalogue screen (Session.logIn) and
 * drive the profile, settings and prompt screens against the stub server. A click only records the
 * next intent, so each test builds the started activity itself from
 * shadowOf(...).getNextStartedActivity() and carries on there. Outcomes are checked on the server
 * through post and get, in controller and settings singletons, in toasts or in shown texts. The
 * static helpers are shared: uploadPhotoFromGallery serves both the settings screen and the
 * profile sheet, and it needs the caller to have opened the photo picker dialog first.
 */
package com.dordavia.sling.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordavia.sling.R;
import com.dordavia.sling.Start;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.ui.ScrAddProfileImagePreview;
import com.dordavia.sling.ui.ScrCameraPreview;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.controller.RemotePagesController;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.ui.livechat.publicvideochat.ScrPublicVideoChatConversation;
import com.dordavia.sling.controller.UserSettings;
import com.dordavia.sling.ui.RemotePageDialog;
import com.dordavia.sling.ui.ReportAbuseScreenActivity;
import com.dordavia.sling.ui.ScrLogin;
import com.dordavia.sling.ui.ScrSettings;
import com.dordavia.sling.util.SettingsManager;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.dordavia.sling.Start.click;
import static com.dordavia.sling.Start.find;
import static com.dordavia.sling.Start.get;
import static com.dordavia.sling.Start.post;
import static com.dordavia.sling.Start.toast;
import static com.dordavia.sling.Start.waitFor;
import static com.dordavia.sling.jobs.Session.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, settings, support, report abuse, share and rate prompts, logged in, against the stub server. */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSettingsJobsTest {

    @Test
    public void editProfileFromTheDrawerHeader() throws Exception {
        Activity catalogue = logIn();
        // A second account signs in and takes the display name asha.b, so that the first update
        // below collides with a name already taken.
        String other = new JSONObject(post("/lu/login/direct", "{\"googleId\":\"g-other\",\"countryCode\":\"IN\"}")).getString("userName");
        post("/su/device/v1/updateUserProfile", "{\"userName\":\"" + other + "\",\"displayName\":\"asha.b\"}");
        catalogue.findViewById(R.id.rlProfileHeader).performClick();
        // The header click only records the intent; building ScrSettings from it and calling
        // setup() takes the screen through create, start and resume.
        Activity settings = Robolectric.buildActivity(ScrSettings.class, shadowOf(catalogue).getNextStartedActivity()).setup().get();
        View root = settings.getWindow().getDecorView();
        EditText name = settings.findViewById(R.id.etUserName);

        name.setText("asha.b");
        settings.findViewById(R.id.btnUpdate).performClick();
        // waitFor polls the condition, which gives the asynchronous server answer time to put the
        // error text in the window.
        assertTrue(waitFor(() -> find(root, "This username is taken") != null));

        name.setText("ravi.k");
        ((EditText) settings.findViewById(R.id.etFullName)).setText("Ravi Kumar");
        settings.findViewById(R.id.btnUpdate).performClick();
        assertTrue(waitFor(() -> "Profile updated".equals(toast())));
        // Reading the server's copy of the profile with the logged-in user's name proves the
        // update was sent, not only shown.
        JSONObject profile = new JSONObject(post("/su/device/profile", "{\"userName\":\"" + UserSessionManager.getInstance().getUserName() + "\"}"));
        assertEquals("ravi.k", profile.getString("displayName"));
        assertEquals("Ravi Kumar", profile.getString("userFullName"));

        // An empty username gets its own message.
        name.setText("");
        settings.findViewById(R.id.btnUpdate).performClick();
        assertTrue(waitFor(() -> find(root, "Username cannot be empty") != null));

        // This opens the photo picker dialog, which uploadPhotoFromGallery then takes as the
        // latest dialog.
        settings.findViewById(R.id.btnUpdatePhoto).performClick();
        uploadPhotoFromGallery(settings);
    }

    @Test
    public void thePhotoCameraCanBeLeftWhileItOpens() throws Exception {
        Activity catalogue = logIn();
        catalogue.findViewById(R.id.rlProfileHeader).performClick();
        Activity settings = Robolectric.buildActivity(ScrSettings.class, shadowOf(catalogue).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.btnUpdatePhoto).performClick();
        // Idling lets the picker dialog show before its capture button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCaptureImage).performClick();
        // The permission is granted before the camera screen starts, so that screen finds it
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Only create and start run here; resume is held back so that the camera open it triggers
        // can be caught below.
        ActivityController<ScrCameraPreview> camera = Robolectric.buildActivity(ScrCameraPreview.class,
                shadowOf(settings).getNextStartedActivity()).create().start();
        // the camera opens in the background; the screen is left before its preview is shown
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work started during resume is collected here instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        camera.resume();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks run only after the normal executor is restored, and the pause and resume
        // that follow leave the screen and come back to it.
        background.forEach(Runnable::run);
        camera.pause().resume();
        ViewGroup preview = camera.get().findViewById(R.id.camera_preview);
        // After leaving and coming back, the preview must hold exactly one view and the capture
        // button must be enabled.
        assertTrue(waitFor(() -> preview.getChildCount() == 1 && camera.get().findViewById(R.id.ivCapture).isEnabled()));
    }

    @Test
    public void classroomAsksForACompleteProfileFirst() throws Exception {
        FragmentActivity catalogue = (FragmentActivity) logIn();
        // The chat list comes from the server after login, so the test waits for it.
        assertTrue(waitFor(() -> !PublicVideoChatController.getInstance().getChatList().isEmpty()));
        String chatId = null;
        // The loop keeps the last chat that is not premium; chatId stays null if every chat is
        // premium.
        for (PublicVideoChat chat : PublicVideoChatController.getInstance().getChatList()) {
            if (!chat.isPremiumChat())
                chatId = chat.getId();
        }
        PublicVideoChatController.getInstance().openPublicChat(catalogue, chatId);
        // With the profile incomplete, opening the chat shows a sheet under this tag before any
        // conversation.
        assertTrue(waitFor(() -> catalogue.getSupportFragmentManager().findFragmentByTag("EditProfileBottomSheet") != null));
        // The sheet's views live in its dialog's window, not the activity's, so texts are looked
        // up from that decor view.
        View sheet = ((DialogFragment) catalogue.getSupportFragmentManager().findFragmentByTag("EditProfileBottomSheet")).getDialog().getWindow().getDecorView();
        click(sheet, "Change photo");
        // The catalogue is the host here, because the sheet's picker starts its activities from
        // it.
        uploadPhotoFromGallery(catalogue);
        field(sheet, "Full name").setText("Ravi Kumar");
        field(sheet, "Username").setText("ravi.k");
        click(sheet, "Next");
        assertTrue(waitFor(() -> "Profile updated".equals(toast())));
        assertEquals("ravi.k", new JSONObject(post("/su/device/profile", "{\"userName\":\"" + UserSessionManager.getInstance().getUserName() + "\"}")).getString("displayName"));
        // Once the profile is saved, the conversation screen is the next activity started.
        assertEquals(ScrPublicVideoChatConversation.class.getName(), shadowOf(catalogue).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsPagesAndSignOut() throws Exception {
        ScrSettings settings = openSettings(logIn());
        View root = settings.getWindow().getDecorView();
        CompoundButton sounds = settings.findViewById(R.id.swSounds);
        // The switch writes the preference at once: flipping it flips shouldPlayChatSound, with no
        // save step.
        boolean sound = BotController.getInstance().shouldPlayChatSound();
        sounds.setChecked(!sounds.isChecked());
        assertEquals(!sound, BotController.getInstance().shouldPlayChatSound());

        float fontSize = BotController.getInstance().getChatFontSize();
        settings.findViewById(R.id.rlFontSize).performClick();
        assertTrue(waitFor(() -> find(root, "Extra large") != null));
        ListView sizes = settings.findViewById(R.id.lvItems);
        // Position 3 is chosen, so the assertion below holds as long as that row is bigger than
        // the current size.
        sizes.performItemClick(sizes.getChildAt(3), 3, 3);
        assertTrue(BotController.getInstance().getChatFontSize() > fontSize);
        // Back leaves the size list before the next row is clicked.
        settings.onBackPressed();

        settings.findViewById(R.id.rlFaq).performClick();
        // The FAQ replaces the settings rows in this same activity, so the wait is for rlFaq to go
        // away or be hidden.
        assertTrue(waitFor(() -> settings.findViewById(R.id.rlFaq) == null || !settings.findViewById(R.id.rlFaq).isShown()));
        // The page's web view is found by searching the whole window, not by an id.
        WebView page = findWebView(root);
        assertEquals("file:///android_asset/sling_faq_students.html", shadowOf(page).getLastLoadedUrl());
        settings.onBackPressed();
        // Idling lets the back navigation finish before the next row is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        settings.findViewById(R.id.rlAboutUs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/about_utter.html", shadowOf(findWebView(root)).getLastLoadedUrl());
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        settings.findViewById(R.id.rlNativeLanguage).performClick();
        assertTrue(waitFor(() -> find(root, "Tamil") != null));
        ListView languages = settings.findViewById(R.id.lvItems);
        // Only the rows that the list has laid out are its children, so Tamil must be among them
        // to be clicked.
        for (int i = 0; i < languages.getChildCount(); i++) {
            if (find(languages.getChildAt(i), "Tamil") != null)
                languages.performItemClick(languages.getChildAt(i), i, i);
        }
        // Choosing Tamil stores the language code ta.
        assertEquals("ta", UserSettings.getInstance().getTranslationLanguageCode());
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        settings.findViewById(R.id.rlSignOut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-out confirmation is a dialog; pressing OK on it ends the session.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        assertEquals(ScrLogin.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Besides starting the login screen, sign-out clears the logged-in flag in settings.
        assertFalse(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false));
    }

    @Test
    public void helpWritesTheEmailWithTheLogs() throws Exception {
        ScrSettings settings = openSettings(logIn());
        settings.findViewById(R.id.rlHelp).performClick();
        // Help starts a chooser, and the email intent is the one wrapped inside it.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        // At least one file must be attached as EXTRA_STREAM.
        assertFalse(email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
    }

    @Test
    public void reportAbuseOpensAndTheAppIsShared() throws Exception {
        Activity catalogue = logIn();
        // The report screen is built directly, without navigating to it, and it must show some
        // text.
        Activity report = Robolectric.buildActivity(ReportAbuseScreenActivity.class).setup().get();
        assertFalse(Start.visibleTexts(report.getWindow().getDecorView()).isEmpty());

        catalogue.findViewById(R.id.navShare).performClick();
        Intent share = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertFalse(share.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
    }

    @Test
    public void ratePromptSendsTheAnswerAndOpensTheStore() throws Exception {
        logIn();
        // The remote page must reach the app from the server before a new catalogue screen can
        // show it.
        assertTrue(waitFor(() -> RemotePagesController.getInstance().getRemotePage() != null));
        // A fresh catalogue screen is built so that its setup shows the dialog.
        Robolectric.buildActivity(ScrCatalogue.class).setup();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof RemotePageDialog && ShadowDialog.getLatestDialog().isShowing()));
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.wvContainer);
        // This is the object that the dialog registered for the page's script under this name; its
        // methods are called by reflection, by name and argument types, as the script would call
        // them.
        Object script = shadowOf(page).getJavascriptInterface("UtterRemotePage");

        // the page's script: "not now", then on the final page the way to the store
        script.getClass().getMethod("onDeferredIntent", String.class, String.class).invoke(script, "{\"page\":\"nps1\"}", "later");
        String user = UserSessionManager.getInstance().getUserName();
        // A deferred answer is saved on the server as npsDeferredTS in this user's remote pages.
        assertTrue(waitFor(() -> remotePages(user).contains("npsDeferredTS")));
        script.getClass().getMethod("onFinalPageShown").invoke(script);
        script.getClass().getMethod("onPositiveIntent", String.class, String.class).invoke(script, "{\"page\":\"nps1\",\"isPageCompleted\":true}", "rate");
        // The store page is started through the application, so it is read from the application's
        // shadow, not the activity's.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
    }

    /** From the photo picker: a photo from the gallery, cropped, then uploaded and sent. */
    static void uploadPhotoFromGallery(Activity host) throws Exception {
        // A real 64 by 64 PNG in the cache directory gives the picker result and the crop screen a
        // file to read.
        File photo = new File(host.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Idling lets the picker dialog that the caller opened show up as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFromGallery).performClick();
        Intent gallery = shadowOf(host).getNextStartedActivity();
        // The gallery's answer is handed back on the same intent as a file Uri, as the system
        // would return it.
        shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // That result makes the host start the crop screen, which is then built from this intent.
        Intent crop = shadowOf(host).getNextStartedActivity();
        ScrAddProfileImagePreview preview = Robolectric.buildActivity(ScrAddProfileImagePreview.class, crop).setup().get();
        preview.findViewById(R.id.ivTick).performClick();
        // The crop screen's own result code and intent are passed back to the host, which then
        // uploads the photo.
        shadowOf(host).receiveResult(crop, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(waitFor(() -> "Photo updated".equals(toast())));
        // The upload must have reached the stub server's S3 path for this user's profile.
        assertFalse(get("/s3/content/profiles/" + UserSessionManager.getInstance().getUserName()).isEmpty());
    }

    /**
     * gId=1 is the group that logIn() signs in with by default.
     */
    static String remotePages(String user) {
        return get("/lu/remotepages/device?gId=1&username=" + user);
    }

    static ScrSettings openSettings(Activity catalogue) {
        catalogue.findViewById(R.id.navSettings).performClick();
        // runUntilIdle gives back the intent that the settings click started.
        ScrSettings settings = Robolectric.buildActivity(ScrSettings.class, Start.runUntilIdle()).setup().get();
        // The help row being present means the settings layout is in place.
        assertTrue(waitFor(() -> settings.findViewById(R.id.rlHelp) != null));
        return settings;
    }

    /** The shown text field that the label names, as the user tells the fields apart. */
    static EditText field(View root, String label) {
        // contentEquals compares the hint, a CharSequence, with the label; the first matching
        // layout wins.
        for (TextInputLayout layout : Start.views(root, TextInputLayout.class)) {
            if (label.contentEquals(layout.getHint()))
                return layout.getEditText();
        }
        // When no field matches, the test fails with the label named.
        throw new AssertionError("No field labelled " + label);
    }

    /**
     * The search is depth-first over the view tree: it returns the first web view in child order,
     * or null when there is none.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers
}
