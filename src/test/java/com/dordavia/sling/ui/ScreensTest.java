package com.dordavia.sling.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordavia.sling.R;
import com.dordavia.sling.Start;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.database.CatalogueStore;
import com.dordavia.sling.database.ProductCache;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import com.dordavia.sling.types.ActivityType;
import com.dordavia.sling.types.ItemType;
import com.dordavia.sling.ui.journey.JourneyCatalogueFragment;
import com.dordavia.sling.ui.journey.ScrAllJourneyCatalogues;
import com.dordavia.sling.ui.journey.ScrJourneyCatalogue;
import com.dordavia.sling.ui.journey.ScrJourneyCertificate;
import com.dordavia.sling.ui.livechat.FrgLiveChatConversation;
import com.dordavia.sling.ui.livechat.ScrLiveChatConversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens each screen the way its callers do (their static start methods or their intent extras) in
 * the app the manifest declares, started as Start does it (stub server up, content providers
 * created), and checks that it hosts its content and does its own part.
 */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last activity started since the previous call. */
    private Intent lastStarted() {
        Intent last = null;
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            last = next;
        }
        return last;
    }

    private static Fragment content(FragmentActivity screen, int containerId) {
        return screen.getSupportFragmentManager().findFragmentById(containerId);
    }

    private static Intent screenIntent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static Product saveProduct() {
        Product product = new Product(12, 1, 2, "Everyday English", "Talk about your day", null, null, null,
                1, 0, 0, 3, 1, 0);
        ProductCache.getInstance().saveProducts(1, 2, Collections.singletonList(product));
        return product;
    }

    private static void saveJourney(int progress) {
        CatalogueStore.getInstance().saveCatalogue(new Catalogue(31, JourneyController.CATALOGUE_TYPE_JOURNEY, "Interview Prep", null, 0, 1));
        JourneyCatalogue journey = new JourneyCatalogue(31, "Interview Prep", "Get ready for interviews", null,
                false, 1, progress, 4, true, true, false);
        CatalogueStore.getInstance().saveJourneyCatalogues(UserSessionManager.getInstance().getUserName(),
                CatalogueController.getInstance().getCurrentCatalogueId(), Collections.singletonList(journey));
    }

    @Test
    public void signInAsksForTheNumberAndHoldsBackWhileVerifying() {
        Bundle extras = new Bundle();
        extras.putBoolean("IS_ARRIVING_FROM_SPLASH_SCREEN", true);
        ScrLogin.start(app, extras);
        ScrLogin login = open(ScrLogin.class, lastStarted());

        Fragment numberInput = content(login, R.id.flContainer);
        assertTrue(numberInput instanceof MobileVerificationNumberInputFragment);
        assertTrue(numberInput.getArguments().getBoolean("IS_ARRIVING_FROM_SPLASH_SCREEN"));

        login.setBackNavigationEnabled(false);
        login.onBackPressed();
        assertFalse(login.isFinishing());
        login.setBackNavigationEnabled(true);
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void homeShowsTheCatalogueAndFollowsLinks() {
        Bundle extras = new Bundle();
        extras.putString("slingShortcut", "SHORTCUT_BUY_PREMIUM");
        extras.putBoolean("EXTRA_ARRIVING_FROM_LOGIN", true);
        ScrCatalogue.launch(app, extras);
        Intent intent = lastStarted();
        // The splash screen already handled the shortcut; the rest goes on to the fragment.
        assertFalse(intent.hasExtra("slingShortcut"));
        ScrCatalogue home = open(ScrCatalogue.class, intent);
        Fragment catalogue = content(home, R.id.flContainer);
        assertTrue(catalogue instanceof CatalogueFragment);
        assertTrue(catalogue.getArguments().getBoolean("EXTRA_ARRIVING_FROM_LOGIN"));

        lastStarted();
        home.handleDeepLink(Uri.parse("https://link.chatapp.example/product?catalogueId=1&productId=12"));
        Intent product = lastStarted();
        assertEquals(ScrHome.class.getName(), product.getComponent().getClassName());
        assertEquals(12, product.getIntExtra("EXTRA_PRODUCT_ID", -1));

        Uri category = Uri.parse("https://link.chatapp.example/category?categoryId=2");
        home.handleDeepLink(category);
        Intent seeAll = lastStarted();
        assertEquals(ScrSeeAll.class.getName(), seeAll.getComponent().getClassName());
        assertEquals(category, seeAll.getData());
    }

    @Test
    public void coursePageAndCertificateShowTheProduct() {
        saveProduct();
        Intent course = screenIntent(ScrHome.class).putExtra("EXTRA_PRODUCT_ID", 12);
        ScrHome home = open(ScrHome.class, course);
        assertTrue(content(home, R.id.flContainer) instanceof ProductFragment);
        assertFalse(home.isFinishing());

        Intent certificate = screenIntent(ScrCertificate.class)
                .putExtra(ScrCertificate.isLockedExtraKey, true)
                .putExtra(ScrCertificate.productIdExtraKey, 12);
        ScrCertificate screen = open(ScrCertificate.class, certificate);
        assertEquals("Everyday English", screen.getProduct().getProductName());
        Fragment fragment = content(screen, R.id.flContainer);
        assertTrue(fragment instanceof CertificateFragment);
        assertTrue(fragment.getArguments().getBoolean(ScrCertificate.isLockedExtraKey));
    }

    @Test
    public void botLessonShowsBubblesAndSendsTheChosenAnswer() {
        // Offline the lesson fetches no script, so only the bubbles sent here show.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The onboarding topic as BotController.launchOnboardingBot starts it.
        Trend topic = new Trend(-1, -1, -1, -1, -1L, "How Lingo works", 0, 1, "bot_learner_onboarding", 0, 0);
        ScrBotChatConversation lesson = open(ScrBotChatConversation.class,
                screenIntent(ScrBotChatConversation.class).putExtra("EXTRA_TREND", topic));
        Start.runUntilIdle();
        int shown = lesson.bubbles.size();

        BotChatConversation question = new BotChatConversation(1L, "Ready to start?", ActivityType.Tap, true);
        question.addAnswer(new Answer(2L, "Yes", ItemType.Text, 7, 0, false, false, false));
        EventLogger.notifyEvent(16, 263, Arrays.asList(question, true));
        idle();
        assertEquals(shown + 1, lesson.bubbles.size());

        ViewGroup answers = (ViewGroup) ((ViewGroup) lesson.findViewById(R.id.svContainer)).getChildAt(0);
        assertEquals(1, answers.getChildCount());
        answers.getChildAt(0).performClick();
        idle();

        assertEquals(shown + 2, lesson.bubbles.size());
        BotChatConversation reply = lesson.bubbles.get(shown + 1);
        assertEquals("Yes", reply.getText());
        assertFalse(reply.isOfBot());
        assertEquals(0, answers.getChildCount());
    }

    @Test
    public void languageSelectionGetsItsMode() {
        ScrLanguageSelection.start(app, 2, null);
        ScrLanguageSelection screen = open(ScrLanguageSelection.class, lastStarted());
        Fragment fragment = content(screen, R.id.flContainer);
        assertTrue(fragment instanceof GroupLanguageFragment);
        assertEquals(2, fragment.getArguments().getInt(ScrLanguageSelection.EXTRA_ARRIVING_FROM));
    }

    @Test
    public void collectionFromChatKnowsItsSession() {
        Intent intent = screenIntent(ScrCollection.class)
                .putExtra("EXTRA_COLLECTION_FROM_CHAT", true)
                .putExtra("EXTRA_SESSION_ID", 7L);
        ScrCollection collection = open(ScrCollection.class, intent);
        assertTrue(collection.fromChat);
        assertEquals(7L, collection.sessionId);
        assertEquals(3, ((ViewPager) collection.findViewById(R.id.vpCollection)).getAdapter().getCount());
    }

    @Test
    public void chatsAndImagePreviewOpen() {
        ScrChats chats = open(ScrChats.class, screenIntent(ScrChats.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        assertTrue(content(chats, R.id.flContainer) instanceof ChatsFragment);

        Intent intent = screenIntent(ScrImagePreview.class)
                .putStringArrayListExtra("EXTRA_IMAGES_PATHS_LIST", new ArrayList<>(Arrays.asList("/no/a.jpg", "/no/b.jpg")))
                .putExtra("EXTRA_POSITION", 1);
        ScrImagePreview preview = open(ScrImagePreview.class, intent);
        ViewPager pager = preview.findViewById(R.id.vpImages);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void liveChatClosesWhenTheChatCannotOpen() {
        ScrLiveChatConversation.launch(app, true, null, "EXPERT CHAT", "bot_learner_onboarding");
        ScrLiveChatConversation chat = open(ScrLiveChatConversation.class, lastStarted());
        assertTrue(content(chat, R.id.flContainer) instanceof FrgLiveChatConversation);
        assertTrue(chat.findViewById(R.id.llInputBar).isShown());

        EventLogger.notifyEvent(8, 254, "No expert is free now");
        idle();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void journeysListOpenAndCertify() {
        saveJourney(100);
        ScrAllJourneyCatalogues all = open(ScrAllJourneyCatalogues.class, screenIntent(ScrAllJourneyCatalogues.class));
        assertEquals(1, ((RecyclerView) all.findViewById(R.id.rvJourneyCatalogues)).getAdapter().getItemCount());

        Bundle args = new Bundle();
        args.putInt("EXTRA_JOURNEY_CATALOGUE_ID", 31);
        ScrJourneyCatalogue.start(app, args);
        ScrJourneyCatalogue journey = open(ScrJourneyCatalogue.class, lastStarted());
        assertTrue(content(journey, R.id.flContainer) instanceof JourneyCatalogueFragment);
        assertFalse(journey.isFinishing());

        ScrJourneyCertificate certificate = open(ScrJourneyCertificate.class,
                screenIntent(ScrJourneyCertificate.class).putExtras(args));
        assertEquals("Interview Prep", certificate.getProduct().getProductName());
        // A completed journey's certificate is not locked.
        assertFalse(content(certificate, R.id.flContainer).getArguments().getBoolean(ScrCertificate.isLockedExtraKey));

        args.putInt("EXTRA_JOURNEY_CATALOGUE_ID", 99);
        ScrJourneyCertificate unknown = open(ScrJourneyCertificate.class, screenIntent(ScrJourneyCertificate.class).putExtras(args));
        assertTrue(unknown.isFinishing());
        assertNull(unknown.getProduct());
    }
}
