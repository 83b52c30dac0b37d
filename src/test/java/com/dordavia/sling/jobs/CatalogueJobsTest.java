/*
 * Robolectric tests that drive the catalogue, course, language, dashboard, certificate and
 * deep-link screens against the stub server, signed in through the shared Session.signIn helper.
 * Each step starts a screen from the Intent that Start.runUntilIdle returns, which is the screen
 * the app asked for last, and builds it with Robolectric. Loading is asynchronous, so each check
 * polls with waitFor until the expected text appears. Between steps the tests change server state
 * with post and send, for topic completion, scores and language groups, and then refresh or reopen
 * a screen to see the change. Text is found by a depth-first walk of the decor view that counts
 * only shown TextViews with exactly matching text, and scrolledTo first scrolls the catalogue list
 * so that rows not yet bound get created.
 */
package com.dordavia.sling.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.Start;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.database.CatalogueStore;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.ui.CatalogueFragment;
import com.dordavia.sling.ui.ScrActiveCourses;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrCertificate;
import com.dordavia.sling.ui.ScrHome;
import com.dordavia.sling.ui.ScrLanguageSelection;
import com.dordavia.sling.ui.ScrMyPlan;
import com.dordavia.sling.ui.ScrPromoCode;
import com.dordavia.sling.ui.ScrSeeAll;
import com.dordavia.sling.ui.ScrUserReportFeedback;
import com.dordavia.sling.ui.ScrYourActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.Predicate;

import static com.dordavia.sling.Start.SERVER;
import static com.dordavia.sling.Start.get;
import static com.dordavia.sling.Start.post;
import static com.dordavia.sling.Start.send;
import static com.dordavia.sling.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the catalogue and courses: the catalogues, course language, activity dashboard, certificate and the links, logged in, against the stub server. */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class)
public class CatalogueJobsTest {

    @Test
    public void browseCataloguesAndOpenACourse() throws IOException {
        Activity catalogue = logInToCatalogue();
        assertNotNull(scrolledTo(catalogue, "Everyday English"));
        assertNotNull(shown(catalogue, "At the restaurant"));

        // Each category card has its own ivSeeAll, so the lookup starts from the parent of this
        // category's title; an activity-wide findViewById would return the first card's icon.
        click(((View) shown(catalogue, "Everyday English").getParent()).findViewById(R.id.ivSeeAll));
        Activity seeAll = next(ScrSeeAll.class);
        assertNotNull(shown(seeAll, "At the shops"));
        click(shown(seeAll, "Greetings and introductions"));
        // Choosing a course opens ScrHome, whose topic list loads asynchronously, so the first
        // topic title is polled for before the other rows are checked.
        Activity course = next(ScrHome.class);
        assertTrue(waitFor(() -> shown(course, "Greeting people") != null));
        assertNotNull(shown(course, "Small talk"));
        // The first topic is open and a later one is locked, which locked reads from each row's
        // ivTopicLocked icon.
        assertFalse(locked(course, "Greeting people"));
        assertTrue(locked(course, "Talking about the weather"));

        // One topic is completed on the server, and the refresh is then triggered directly on the
        // fragment. The certificate test completes 11111, 11112 and 11121 to finish the course, so
        // completing one of those three is what shows "33% complete".
        completeTopics(11111);
        SwipeRefreshLayout refresh = catalogue.findViewById(R.id.srlCatalogue);
        fragment(catalogue, CatalogueFragment.class).onRefresh();
        // This is checked right after onRefresh and before the main looper is idled, so it sees
        // the refresh still running with the swipe layout disabled.
        assertFalse(refresh.isEnabled());
        // Both conditions are polled together so that the percentage is read only after the
        // refresh has finished and the layout is enabled again.
        assertTrue(waitFor(() -> refresh.isEnabled() && shown(catalogue, "33% complete") != null));
        // The active-courses row has its own see-all icon, which is reached through the parent of
        // tvActiveCourses for the same reason as the category card above.
        click(((View) catalogue.findViewById(R.id.tvActiveCourses).getParent()).findViewById(R.id.ivSeeAll));
        Activity active = next(ScrActiveCourses.class);
        assertTrue(waitFor(() -> shown(active, "Greetings and introductions") != null));
        assertNotNull(shown(active, "33% complete"));

        // the card of a category's only course shows no see-more tile, which only a course row's last tile has
        View onlyCourse = (View) scrolledTo(catalogue, "Job interviews").getParent();
        // isShown is false when the view or any of its ancestors is not visible, so this fails
        // only if the tile is actually on screen.
        assertFalse(onlyCourse.findViewById(R.id.tvSeeMore).isShown());

        // the stored catalogue takes the bot-list flag
        CatalogueStore.getInstance().setBotsFetchListRequired(1, true);
        assertTrue(CatalogueStore.getInstance().getCatalogue(1).isBotsFetchListRequired());
    }

    /**
     * The server assigns the learner a language group, and the learner then switches the catalogue
     * to another language through the language screen.
     */
    @Test
    public void chooseCourseLanguage() throws IOException {
        logIn();
        // The language group is applied on the server between two sign-ins, so the second sign-in
        // runs after the group exists; the wait below confirms that GroupController has picked it
        // up.
        send("PUT", "/su/device/applyLanguageGroup", "{\"userName\":\"learner1\",\"groupLanguageId\":1}");
        logIn();
        assertTrue(waitFor(() -> GroupController.getInstance().hasGroupLanguage("learner1")));
        Activity catalogue = toCatalogue();
        assertEquals(View.VISIBLE, catalogue.findViewById(R.id.navGroupLanguage).getVisibility());
        click(catalogue.findViewById(R.id.navGroupLanguage));
        Activity languages = next(ScrLanguageSelection.class);
        assertTrue(waitFor(() -> shown(languages, "Learn in Hindi") != null));
        click(shown(languages, "Learn in Hindi"));
        // The language choice asks for confirmation in a dialog, and the test presses its positive
        // button.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive));
        // The same catalogue activity reloads in the chosen language: "Basics" appears, and
        // "Everyday English" is no longer found even after scrolling through the whole list.
        assertTrue(waitFor(() -> scrolledTo(catalogue, "Basics") != null));
        assertNull(scrolledTo(catalogue, "Everyday English"));
        assertTrue(languages.isFinishing());
    }

    @Test
    public void yourActivityShowsTheDashboard() throws IOException {
        Activity catalogue = logInToCatalogue();
        click(shown(catalogue, "Your activity"));
        Activity activity = next(ScrYourActivity.class);
        // The predicate accepts any view, so this returns the first WebView in depth-first order.
        WebView web = find(activity.getWindow().getDecorView(), WebView.class, view -> true);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL is passed as the assertion message so that a failure shows what was loaded.
        assertTrue(url, url.startsWith(SERVER + "/du/learner/"));
        // The same path is fetched from the stub server without the SERVER prefix, to check that
        // the dashboard page names the course.
        assertTrue(get(url.substring(SERVER.length())).contains("Greetings and introductions"));
    }

    @Test
    public void certificateUnlocksOnceTheCourseIsComplete() throws IOException {
        logIn();
        Activity course = openCourse(111);
        // the page is headed by the course's name; until the course is complete its certificate is the list's last row only
        assertNotNull(shown(course, "Greetings and introductions"));
        assertFalse(course.findViewById(R.id.llCertificateContainerHeader).isShown());
        assertFalse(course.findViewById(R.id.llFinalReportContainer).isShown());
        click(shown(course, "Certificate"));
        Activity lockedCertificate = next(ScrCertificate.class);
        // Until the course is complete, the certificate screen shows its lock icon.
        assertTrue(lockedCertificate.findViewById(R.id.ivCertificateLock).isShown());

        // Three topics are completed and two of them are scored. The final score row expected
        // below, "7.5 /10", equals the mean of the two reported scores: (5.0 + 10.0) / 2 = 7.5.
        completeTopics(11111, 11112, 11121);
        reportScore(11111, "5.0");
        reportScore(11112, "10.0");
        // openCourse builds a new ScrHome, so this page loads the updated progress instead of
        // reusing the earlier page.
        Activity completed = openCourse(111);
        assertTrue(waitFor(() -> completed.findViewById(R.id.llCertificateContainerHeader).isShown()));
        // the final score row opens the detailed report: a row for each scored topic
        assertTrue(waitFor(() -> shown(completed, "7.5 /10") != null));
        click(shown(completed, "7.5 /10"));
        Activity report = next(ScrUserReportFeedback.class);
        assertNotNull(shown(report, "Greeting people"));
        assertNotNull(shown(report, "Introducing yourself"));
        // No row may print the literal text "null", which would come from a missing field turned
        // into a string.
        assertNull(shown(report, "null"));
        // a score of 10.0 fills its bar
        ProgressBar fullScore = ((View) shown(report, "Introducing yourself").getParent()).findViewById(R.id.pbCourseProgress);
        assertEquals(fullScore.getMax(), fullScore.getProgress());
        // The completed course page is still alive, so its Certificate row can be clicked after
        // the report screen has been opened.
        click(shown(completed, "Certificate"));
        Activity certificate = next(ScrCertificate.class);
        assertFalse(certificate.findViewById(R.id.ivCertificateLock).isShown());
        assertNotNull(shown(certificate, "Greetings and introductions"));
        // Menu.NONE is 0, so this clicks the menu item with id 0 on the certificate screen.
        shadowOf(certificate).clickMenuItem(Menu.NONE);
        // The share is polled for and then consumed with getNextStartedActivity, so that it is not
        // read again later.
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deepLinksAndShortcutsOpenTheirScreens() {
        logIn();
        // The catalogue is started through the controller, and its ActivityController is kept so
        // that newIntent can deliver every later link to this same instance.
        CatalogueController.getInstance().handleCatalogueScreenFlow(RuntimeEnvironment.getApplication(), null, false);
        ActivityController<ScrCatalogue> catalogue = Robolectric.buildActivity(ScrCatalogue.class, Start.runUntilIdle()).setup();
        // Topic links are resolved against the loaded trends, so the test waits until topic 11121
        // is known before sending any link.
        assertTrue(waitFor(() -> CatalogueController.getInstance().getTrend(11121) != null));

        String link = "https://link.chatapp.example/";
        // The returned Intent is used to build ScrSeeAll, to check that the category link actually
        // loads category 11's courses.
        Intent category = assertOpens(ScrSeeAll.class.getName(), catalogue, link + "category?categoryId=11", null);
        Activity seeAll = Robolectric.buildActivity(ScrSeeAll.class, category).setup().get();
        assertTrue(waitFor(() -> shown(seeAll, "At the shops") != null));
        Intent promo = assertOpens(ScrPromoCode.class.getName(), catalogue, link + "promo?promoCode=SCHOOL1", null);
        assertNotNull(shown(Robolectric.buildActivity(ScrPromoCode.class, promo).setup().get(), "SCHOOL1"));
        assertOpens(ScrMyPlan.class.getName(), catalogue, link + "catalogue_payment", null);
        assertOpens(ScrHome.class.getName(), catalogue, link + "product?catalogueId=1&categoryId=11&productId=111", null);
        // Two topics of the same course open different screens: topic 11111 opens the bot chat and
        // topic 11121 opens the plan screen.
        assertOpens(BOT, catalogue, link + "topic?catalogueId=1&categoryId=11&productId=111&topicId=11111", null);
        assertOpens(ScrMyPlan.class.getName(), catalogue, link + "topic?catalogueId=1&categoryId=11&productId=111&topicId=11121", null);
        // The home link starts no new screen, so assertOpens expects null.
        assertOpens(null, catalogue, link + "home", null);
        // Shortcuts arrive with no data, only the slingShortcut extra.
        assertOpens(ScrMyPlan.class.getName(), catalogue, null, "SHORTCUT_BUY_PREMIUM");
        assertOpens(BOT, catalogue, null, "SHORTCUT_START_TOPIC");
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in with Google and connects as the login screen does (Session.signIn). */
    static void logIn() {
        try {
            Session.signIn(new JSONObject().put("googleId", "google-asha").put("fullName", "Asha Rao").put("emailId", "asha@example.com"));
        } catch (IOException | JSONException e) {
            // Checked exceptions are turned into AssertionError so that callers do not have to
            // declare them.
            throw new AssertionError(e);
        }
    }

    /** Logs in and opens the screen the login screen opens next: the catalogue, once it has loaded. */
    static Activity logInToCatalogue() {
        logIn();
        return toCatalogue();
    }

    /**
     * This asks the controller to start the catalogue and then builds whatever it started;
     * toCatalogueAgain can be used on its own when something else has already started the
     * catalogue.
     */
    static Activity toCatalogue() {
        CatalogueController.getInstance().handleCatalogueScreenFlow(RuntimeEnvironment.getApplication(), null, false);
        return toCatalogueAgain();
    }

    static Activity toCatalogueAgain() {
        Activity catalogue = next(ScrCatalogue.class);
        // The catalogue counts as ready once its RecyclerView is shown.
        assertTrue(waitFor(() -> catalogue.findViewById(R.id.rvCatalogue).isShown()));
        return catalogue;
    }

    /** The catalogue loads, then the course page of the product opens. */
    static Activity openCourse(int productId) {
        toCatalogue();
        // The course page is opened directly with the product id extra instead of through clicks.
        // It is treated as loaded once its Certificate row is shown, because the certificate is
        // the last row of the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrHome.class).putExtra("EXTRA_PRODUCT_ID", productId);
        Activity course = Robolectric.buildActivity(ScrHome.class, intent).setup().get();
        assertTrue(waitFor(() -> shown(course, "Certificate") != null));
        return course;
    }

    /** Completes the topics on the server, as a lesson on another phone does. */
    static void completeTopics(int... topicIds) throws IOException {
        for (int topicId : topicIds) {
            // Each topic is posted on its own, and the topic id is reused as its session id.
            post("/su/device/savetopicstatus", "{\"userName\":\"learner1\",\"topicId\":" + topicId + ",\"progressStatus\":3,\"sessionId\":" + topicId + "}");
        }
    }

    /** A session report with its score, as a lesson on another phone sends it. */
    static void reportScore(int topicId, String score) throws IOException {
        // The report field is itself a JSON string nested inside the request, which is why its
        // quotes are escaped; the score is sent as a string.
        post("/su/device/savesessionreport", "{\"userName\":\"learner1\",\"topicId\":" + topicId + ",\"sessionId\":" + topicId
                + ",\"sessionType\":1,\"timeStamp\":1700000000000,\"report\":\"{\\\"rightAnswersCountNormalised\\\":\\\"" + score + "\\\"}\"}");
    }

    /**
     * The bot chat screen is named by its class name as a string and compared with component class
     * names.
     */
    static final String BOT = "com.dordavia.sling.ui.ScrBotChatConversation";

    /** Checks the screen (null: none) the catalogue opens for the link or launcher shortcut. */
    static Intent assertOpens(String screen, ActivityController<ScrCatalogue> catalogue, String link, String shortcut) {
        // The shortcut extra is always put, as null when there is none, while data is set only for
        // a link. After the main looper has been idled, getNextStartedActivity consumes the
        // started Intent, so each call sees only the screen its own link opened.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrCatalogue.class).putExtra("slingShortcut", shortcut);
        catalogue.newIntent(link == null ? intent : intent.setData(Uri.parse(link)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null expected screen passes only when nothing was started.
        assertEquals(screen, next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Starts the screen the app asked for last, which must be of the type. */
    static Activity next(Class<? extends Activity> type) {
        Intent intent = Start.runUntilIdle();
        // The failure message names the expected screen when nothing was started.
        assertNotNull("no screen opened, " + type.getSimpleName() + " expected", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T> T fragment(Activity screen, Class<T> type) {
        // type.cast throws if the fragment in flContainer is of a different type.
        return type.cast(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.flContainer));
    }

    static boolean locked(Activity course, String topic) {
        // The caller must pass a topic that is shown inside a row with the id rlParent. The loop
        // walks up from the title to that row, and the lock icon is then looked up in it.
        View row = shown(course, topic);
        while (row.getId() != R.id.rlParent) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.ivTopicLocked).isShown();
    }

    static void click(View view) {
        // Titles inside rows are usually not clickable, so the click goes to the nearest clickable
        // ancestor. The looper is then idled so that the click's handlers run before the method
        // returns.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown text view with the text, scrolling the catalogue down to it as the user does, or null. */
    static TextView scrolledTo(Activity catalogue, String text) {
        RecyclerView list = catalogue.findViewById(R.id.rvCatalogue);
        // The list is first reset to the top, so each search starts from the first row.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The list scrolls half a list height at a time, for at most 20 steps, until the text is
        // shown or the list can scroll no further. For example, a list 800 px high scrolls 400 px
        // per step, reaching at most 8000 px.
        for (int step = 0; step < 20 && shown(catalogue, text) == null && list.canScrollVertically(1); step++) {
            list.scrollBy(0, list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown(catalogue, text);
    }

    /** The shown text view with the text, or null. */
    static TextView shown(Activity screen, String text) {
        // contentEquals compares the characters of the view's CharSequence, so styled text still
        // matches. isShown also requires every ancestor to be visible.
        return find(screen.getWindow().getDecorView(), TextView.class, view -> view.isShown() && text.contentEquals(view.getText()));
    }

    /**
     * A depth-first pre-order search that checks the root first and returns the first match. Views
     * that are not a ViewGroup have no children to search.
     */
    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
