package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.model.CatalogueContentNotificationData;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.util.ApplicationUpgradeHelper;
import com.dordavia.sling.util.CatalogueDeepLinks;
import com.dordavia.sling.util.ShortcutHelper;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

/**
 * The home screen: hosts CatalogueFragment under the drawer and bottom bar, opens the screen a
 * deep link names and tells the fragment of connection changes (101) and of a new intent (102).
 */
public class ScrCatalogue extends ConnectionAwareActivity {

    /**
     * Play's update info (318): an available update goes through the upgrade check, as on the login
     * screen; a mandatory one blocks this screen or, where the record says so, signs the user out.
     */
    private final EventListener upgradeListener = new EventListener() {
        @Override
        public int eventNotify(int eventId, Object data) {
            if (eventId == 318 && ApplicationUpgradeHelper.isUpdateAvailable()) {
                ApplicationUpgradeHelper.checkUpgrade(ScrCatalogue.this, null);
                return 2;
            }
            return 3;
        }
    };

    /**
     * A launcher shortcut in extras coming from the splash screen was already handled there, so it
     * is not passed on.
     */
    public static void launch(Context context, Bundle extras) {
        Intent intent = new Intent(context, ScrCatalogue.class);
        if (extras != null) {
            Bundle copy = new Bundle(extras);
            copy.remove("slingShortcut");
            intent.putExtras(copy);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_catalogue);
        setScreenTitle(getString(R.string.btn_explore));
        selectNavItem(R.id.llExplore);
        // Play billing serves the plans' Google Play purchases and the Play Pass check; sign-out
        // disconnects it.
        if (!GiapHelper.getInstance().isBillingReady()) {
            GiapHelper.getInstance().initBillingManager(getApplicationContext());
        }

        if (savedInstanceState == null) {
            CatalogueFragment fragment = new CatalogueFragment();
            fragment.setArguments(getIntent().getExtras());
            loadFragment(fragment, R.id.flContainer);
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
        if (eventListener != null) {
            eventListener.onEvent(102, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventCenter.getInstance().getChannel(8).register(upgradeListener, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        selectNavItem(R.id.llExplore);
        ApplicationUpgradeHelper.getInstance().fetchAppUpdateInfo();
    }

    @Override
    public void onStop() {
        EventCenter.getInstance().getChannel(8).unregister(upgradeListener);
        ApplicationUpgradeHelper.getInstance().unregisterInstallListener();
        super.onStop();
    }

    /** The result of Play's update flow that this screen started. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ApplicationUpgradeHelper.onActivityResult(requestCode, resultCode, this);
    }

    private void handleIntent(Intent intent) {
        ShortcutHelper.getInstance().handleShortcutIntent(intent.getExtras(), this);
        handleDeepLink(intent.getData());
    }

    /**
     * Payment, category and promo links open their screens with the link; product and topic links
     * open the course or the topic's lesson, a locked topic the plans instead; a class reminder's
     * link opens the class.
     */
    public void handleDeepLink(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = null;
        if (CatalogueDeepLinks.isCataloguePaymentLink(uri)) {
            intent = new Intent(this, ScrMyPlan.class);
        } else if (CatalogueDeepLinks.isCategoryLink(uri)) {
            intent = new Intent(this, ScrSeeAll.class);
        } else if (CatalogueDeepLinks.isPromoLink(uri)) {
            intent = new Intent(this, ScrPromoCode.class);
        } else if (CatalogueDeepLinks.isProductLink(uri)) {
            CatalogueContentNotificationData content = CatalogueDeepLinks.parseCatalogueContent(uri);
            if (content != null) {
                intent = new Intent(this, ScrHome.class);
                intent.putExtra("EXTRA_PRODUCT_ID", content.getProductId());
            }
        } else if ("topic".equals(uri.getLastPathSegment())) {
            CatalogueContentNotificationData content = CatalogueDeepLinks.parseCatalogueContent(uri);
            Trend topic = content == null ? null : CatalogueController.getInstance().getTrend(content.getTopicId());
            if (topic != null) {
                if (!SubscriptionController.getInstance().isPaidUser()
                        && topic.isTrendLocked(topic.getCatalogueId(), topic.getCategoryId(), topic.getProductId())) {
                    ScrMyPlan.launch(this, getString(R.string.anl_payment_options_from_catalogue), 2);
                } else {
                    ScrBotChatConversation.start(this, topic, true);
                }
            }
        } else if ("pvc".equals(uri.getLastPathSegment())) {
            // Once the screen shows, so that its fragment hears the class's paywall and profile events.
            String chatId = uri.getQueryParameter("chatId");
            getWindow().getDecorView().post(() -> PublicVideoChatController.getInstance().openPublicChat(this, chatId));
        }
        if (intent != null) {
            intent.setData(uri);
            startActivity(intent);
        }
    }
}
