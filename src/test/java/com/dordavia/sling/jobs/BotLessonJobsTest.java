package com.dordavia.sling.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dordavia.sling.R;
import com.dordavia.sling.Start;
import com.dordavia.sling.controller.UserSettings;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.database.ProductProgressStore;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrHome;
import com.dordavia.sling.ui.journey.ScrAllJourneyCatalogues;
import com.dordavia.sling.ui.journey.ScrJourneyCertificate;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.ui.paywall.PaywallDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static com.dordavia.sling.Start.find;
import static com.dordavia.sling.Start.get;
import static com.dordavia.sling.Start.post;
import static com.dordavia.sling.Start.waitFor;
import static com.dordavia.sling.jobs.Session.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bot lesson, translation and journey jobs, logged in, against the stub server. */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class)
public class BotLessonJobsTest {

    @Test
    public void botLessonFromCoursePageReportsTheTopicDone() throws Exception {
        String userName = logIn();
        ScrBotChatConversation lesson = openLesson(openCourse(111), "Greeting people");

        takeLesson(lesson);

        // the end: the topic's status and session report reach the server, and the course page shows it done
        assertTrue(waitFor(() -> row(lesson, "That's the end of this lesson. See you soon!") != null));
        // the hand-off offers the course's next unlocked topic
        assertTrue(waitFor(() -> answers(lesson).contains("Introducing yourself")));
        // the lesson's events reach the project's events database, which the stub server serves too
        assertTrue(waitFor(() -> get("/db/your-project-id.firebaseio.com/botCompleted").contains("\"topicId\":11111")));
        assertTrue(waitFor(() -> get("/su/device/" + userName + "/producttopicreport/111").contains("\"topicId\":11111")));
        System.out.println("Bubbles: " + Start.visibleTexts(lesson.findViewById(R.id.rvBubbles)));
        System.out.println("Report: " + get("/su/device/" + userName + "/producttopicreport/111"));
        lesson.finish();
        Activity again = openCourse(111);
        View done = row(again, "Greeting people");
        while (done.findViewById(R.id.ivCompletionStatus) == null) {
            done = (View) done.getParent();
        }
        done = done.findViewById(R.id.ivCompletionStatus);
        assertTrue(done.isShown());
        assertEquals(R.drawable.ic_topic_completed_v, shadowOf(((android.widget.ImageView) done).getDrawable()).getCreatedFromResId());

        // a locked topic, with no plan, opens the paywall; the rewarded ad has no fill, so the paywall comes back and no lesson starts
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        click(row(again, "Talking about the weather"));
        Dialog paywall = ShadowDialog.getLatestDialog();
        assertTrue(paywall instanceof PaywallDialog && paywall.isShowing());
        paywall.findViewById(R.id.btnWatchAd).performClick();
        assertTrue(waitFor(paywall::isShowing));
        assertEquals(again.getString(R.string.msg_something_went_wrong_try_again),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void topicRemindersAreEnqueuedAfterALesson() throws Exception {
        logIn();
        ScrBotChatConversation lesson = openLesson(openCourse(111), "Greeting people");
        takeLesson(lesson);
        assertTrue(waitFor(() -> row(lesson, "That's the end of this lesson. See you soon!") != null));

        // the first topic's 2 h reminder, replaced by the 6 h one on completion (both share a task)
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(waitFor(() -> enqueued(work, SlingTaskHelper.TASK_TOPIC_NOTIFICATIONS_SHORT)));
        List<WorkInfo> reminders = work.getWorkInfosForUniqueWork(SlingTaskHelper.TASK_TOPIC_NOTIFICATIONS_SHORT).get();
        assertEquals(1, reminders.size());
    }

    @Test
    public void botBubbleAndLongPressedWordAreTranslated() throws Exception {
        logIn();
        // as Settings' translation language screen stores the choice
        UserSettings.getInstance().setTranslationLanguageCode("hi");
        ScrBotChatConversation lesson = openLesson(openCourse(111), "Greeting people");
        assertTrue(waitFor(() -> row(lesson, "Good morning! How are you?") != null));

        click(row(lesson, "Hello! I am your English coach. Let's practise greeting people."));
        assertTrue(waitFor(() -> row(lesson, "नमस्ते! मैं आपका अंग्रेज़ी कोच हूँ। आइए लोगों का अभिवादन करने का अभ्यास करें।") != null));

        // a word long-pressed in the bubble is looked up from the popup menu
        TextView bubble = (TextView) row(lesson, "Hello! I am your English coach. Let's practise greeting people.");
        Selection.setSelection((Spannable) bubble.getText(), 0, 5);
        bubble.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        View item = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            item = item != null ? item : find(WindowManagerGlobal.getInstance().getRootView(name), "Look up \"Hello\"");
        }
        View list = item;
        while (!(list instanceof AdapterView)) {
            list = (View) list.getParent();
        }
        ((AdapterView<?>) list).performItemClick(item, 0, 0);
        // (the catalogue behind shows the login's question page in a dialog of its own)
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null));
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
        assertTrue(shown, shown.startsWith("Hello : नमस्ते") && shown.contains("greeting"));

        // the server refuses a bubble it has no Tamil for: the bubble stays untranslated
        UserSettings.getInstance().setTranslationLanguageCode("ta");
        click(row(lesson, "You meet your neighbour in the morning. What do you say?"));
        assertTrue(waitFor(() -> !BotController.getInstance().hasTranslationAt(1)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Start.visibleTexts(lesson.findViewById(R.id.rvBubbles)).contains("Loading..."));
    }

    @Test
    public void journeysTabListsTheServersJourneysAndOpensOne() throws Exception {
        String userName = logIn();
        Activity catalogue = openCatalogue();
        catalogue.findViewById(R.id.llJourneys).performClick();
        Intent next = Start.runUntilIdle();
        Activity journeys = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        assertTrue(waitFor(() -> row(journeys, "Getting a job") != null));

        click(row(journeys, "Getting a job"));
        next = Start.runUntilIdle();
        Activity journey = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        assertTrue(waitFor(() -> row(journey, "Meeting the employer") != null));
        System.out.println("Journey: " + Start.visibleTexts(journey.getWindow().getDecorView()));

        // sequential unlock: the second course stays locked until the first is complete; the certificate until the journey is
        assertEquals(R.drawable.ic_jp_accessible, status(journey, "Meeting the employer"));
        assertEquals(R.drawable.bot_session_incomplete_circle, status(journey, "At the interview"));
        assertTrue(journeyCertificateLocked(journey));

        post("/su/device/savetopicstatus", "{\"userName\":\"" + userName + "\",\"topicId\":31111,\"progressStatus\":3,\"sessionId\":31111}");
        post("/su/device/savetopicstatus", "{\"userName\":\"" + userName + "\",\"topicId\":31112,\"progressStatus\":3,\"sessionId\":31112}");
        openJourneyCourse(journey, "Meeting the employer", 311);
        // the Journeys tab fetches the list again: the stored journey takes the server's progress
        catalogue.findViewById(R.id.llJourneys).performClick();
        Activity listed = Robolectric.buildActivity(ScrAllJourneyCatalogues.class, Start.runUntilIdle()).setup().get();
        assertTrue(waitFor(() -> row(listed, " \u2022 66% complete") != null));
        Activity unlocked = reopenJourney(next, 66);
        assertEquals(R.drawable.bot_sesssion_complete_circle, status(unlocked, "Meeting the employer"));
        assertEquals(R.drawable.ic_jp_accessible, status(unlocked, "At the interview"));
        assertTrue(journeyCertificateLocked(unlocked));

        post("/su/device/savetopicstatus", "{\"userName\":\"" + userName + "\",\"topicId\":31211,\"progressStatus\":3,\"sessionId\":31211}");
        // the second lesson was taken elsewhere: the journey's own refresh brings the course's progress
        Activity finished = reopenJourney(next, 100);
        assertEquals(R.drawable.bot_sesssion_complete_circle, status(finished, "At the interview"));
        assertFalse(journeyCertificateLocked(finished));
    }

    // ------------------------------------------------------------------ helpers

    /** The status icon of the journey's course. */
    static int status(Activity journey, String course) {
        View row = row(journey, course);
        while (row.findViewById(R.id.ivStatus) == null) {
            row = (View) row.getParent();
        }
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the journey's certificate from its footer: whether it shows locked. */
    static boolean journeyCertificateLocked(Activity journey) {
        click(journey.findViewById(R.id.llCertificateContainer));
        Intent next = Start.runUntilIdle();
        assertEquals(ScrJourneyCertificate.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ScrJourneyCertificate.class, next).setup().get().findViewById(R.id.ivCertificateLock).isShown();
    }

    /** Opens the journey's course page, which takes the course's progress from the server's topic report. */
    static void openJourneyCourse(Activity journey, String course, int productId) throws Exception {
        click(row(journey, course));
        Intent next = Start.runUntilIdle();
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        assertTrue(waitFor(() -> ProductProgressStore.getInstance().getProgressOrMinusOne(productId, 31, 3) == 100));
    }

    /** The journey screen again, once the app's periodic sync has fetched the journey's progress from the server. */
    static Activity reopenJourney(Intent intent, int progress) throws Exception {
        JourneyController.getInstance().refreshJourneyCatalogues();
        assertTrue(waitFor(() -> JourneyController.getInstance().getJourneyCatalogueById(3).getProgress() == progress));
        Activity journey = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        assertTrue(waitFor(() -> row(journey, "At the interview") != null));
        return journey;
    }

    static ScrBotChatConversation openLesson(Activity course, String topic) {
        click(row(course, topic));
        Intent next = Start.runUntilIdle();
        assertEquals(ScrBotChatConversation.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ScrBotChatConversation.class, next).setup().get();
    }

    /** Answers the greetings lesson through its buttons, typed text and a recording. */
    static void takeLesson(ScrBotChatConversation lesson) {
        // the bot's bubbles in order, then the learner's answers: buttons, typed text, a recording
        assertTrue(waitFor(() -> row(lesson, "Good morning! How are you?") != null));
        assertEquals(Arrays.asList("Hello! I am your English coach. Let's practise greeting people.",
                "You meet your neighbour in the morning. What do you say?"), Start.visibleTexts(lesson.findViewById(R.id.rvBubbles)));
        click(row(lesson, "Good morning! How are you?"));
        assertTrue(waitFor(() -> row(lesson, "Nice to meet you too.") != null));
        click(row(lesson, "Nice to meet you too."));
        assertTrue(waitFor(() -> lesson.findViewById(R.id.btInputResponse).isShown()));
        lesson.findViewById(R.id.btInputResponse).performClick();
        ((TextView) lesson.findViewById(R.id.etResponseMessage)).setText("Good evening.");
        lesson.findViewById(R.id.ivSend).performClick();
        assertTrue(waitFor(() -> lesson.findViewById(R.id.btResponseRecord) != null && lesson.findViewById(R.id.btResponseRecord).isShown()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        lesson.findViewById(R.id.btResponseRecord).performClick();
        lesson.findViewById(R.id.btResponseRecord).performClick();
        assertTrue(waitFor(() -> lesson.findViewById(R.id.ivBotRecordSend).isShown()));
        lesson.findViewById(R.id.ivBotRecordSend).performClick();
    }

    static boolean enqueued(WorkManager work, String name) {
        try {
            return !work.getWorkInfosForUniqueWork(name).get().isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }


    /** Signs in with Google as the login screen does (Session.signIn) and goes on to the catalogue. */
    static String logIn() throws IOException {
        try {
            String userName = signIn(new JSONObject().put("googleId", "g-learner").put("fullName", "Asha Learner"));
            CatalogueController.getInstance().handleCatalogueScreenFlow(RuntimeEnvironment.getApplication(), null, false);
            return userName;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The catalogue screen the login opens, once it has the catalogues. */
    static Activity openCatalogue() {
        Activity catalogue = Robolectric.buildActivity(ScrCatalogue.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        waitFor(() -> CatalogueController.getInstance().getProduct(111) != null);
        return catalogue;
    }

    /** The course page of the product, from the catalogue screen. */
    static Activity openCourse(int productId) {
        openCatalogue();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrHome.class).putExtra("EXTRA_PRODUCT_ID", productId);
        Activity home = Robolectric.buildActivity(ScrHome.class, intent).setup().get();
        waitFor(() -> row(home, "Greeting people") != null);
        return home;
    }

    /** The shown view holding the text, or null. */
    static View row(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    /** Clicks the view or the nearest of its parents that takes clicks. */
    static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static java.util.List<String> answers(Activity lesson) {
        return Start.visibleTexts(lesson.findViewById(R.id.flResponseButtons));
    }
}
