package com.dordavia.sling.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dordavia.sling.R;
import com.dordavia.sling.Start;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.ui.ScrHome;
import com.dordavia.sling.ui.ScrMyPlan;
import com.dordavia.sling.ui.ScrPayment;
import com.dordavia.sling.ui.ScrPromoCode;
import com.dordavia.sling.ui.ScrRazorPayment;

import core.framework.app.events.EventCenter;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.dordavia.sling.Start.click;
import static com.dordavia.sling.Start.find;
import static com.dordavia.sling.Start.toast;
import static com.dordavia.sling.Start.waitFor;
import static com.dordavia.sling.jobs.Session.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying a plan, codes, Play Pass, payment history and ad unlock, logged in, against the stub server. */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class)
public class PaymentJobsTest {

    @Test
    public void buyPlanEndsUnpaidForEveryMethod() throws Exception {
        Activity catalogue = logIn();
        ScrMyPlan plans = openPlan(catalogue);
        View root = plans.getWindow().getDecorView();
        assertNotNull(find(root, "All lessons for a month"));

        // Razorpay: the payment is recorded at the server, the checkout fails, the summary says so
        tap(plans, "Card");
        Intent checkout = shadowOf(plans).getNextStartedActivity();
        assertEquals(ScrRazorPayment.class.getName(), checkout.getComponent().getClassName());
        ScrRazorPayment razor = Robolectric.buildActivity(ScrRazorPayment.class, checkout).setup().get();
        assertTrue(razor.isFinishing());
        shadowOf(plans).receiveResult(checkout, shadowOf(razor).getResultCode(), shadowOf(razor).getResultIntent());
        assertTrue(waitFor(() -> find(root, "Payment failed") != null));

        // the user backs out of the checkout before it gives a result: the plan screen stays
        ScrMyPlan backedOut = openPlan(catalogue);
        tap(backedOut, "Card");
        shadowOf(backedOut).receiveResult(shadowOf(backedOut).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(waitFor(() -> "The payment was cancelled.".equals(toast())));
        assertFalse(backedOut.isFinishing());

        // Fortumo: its payment screen comes back with billing failed, the summary says so
        ScrMyPlan fortumo = openPlan(catalogue);
        tap(fortumo, "Mobile payment");
        Intent billing = shadowOf(fortumo).getNextStartedActivity();
        assertEquals(mp.MpActivity.class.getName(), billing.getComponent().getClassName());
        Activity mpScreen = Robolectric.buildActivity(mp.MpActivity.class, billing).setup().get();
        shadowOf(fortumo).receiveResult(billing, shadowOf(mpScreen).getResultCode(), shadowOf(mpScreen).getResultIntent());
        assertTrue(waitFor(() -> find(fortumo.getWindow().getDecorView(), "Payment failed") != null));

        // Google Play: the purchase flow ends cancelled (the payment config fetched by the first
        // plan screen lets this one ask Play for the plans' SKUs)
        ScrMyPlan play = openPlan(catalogue);
        tap(play, "Google Play");
        assertTrue(waitFor(() -> "Purchase cancelled.".equals(toast())));

        // Paytm: the checksum comes from the server, the payment page can't be reached
        ScrMyPlan paytm = openPlan(catalogue);
        tap(paytm, "Paytm");
        assertTrue(waitFor(() -> "Could not reach the payment service.".equals(toast())));

        // carrier billing: after the user's consent the carrier doesn't confirm
        ScrMyPlan carrier = openPlan(catalogue);
        tap(carrier, "Robi");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        assertTrue(waitFor(() -> find(carrier.getWindow().getDecorView(), "Payment failed") != null));

        // Ooredoo Kuwait: the carrier's consent page opens, the payment stays pending there
        ScrMyPlan kuwait = openPlan(catalogue);
        tap(kuwait, "Ooredoo Kuwait");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        assertTrue(waitFor(() -> kuwait.findViewById(R.id.webviewConsentPage) != null));
        assertTrue(shadowOf((WebView) kuwait.findViewById(R.id.webviewConsentPage)).getLastLoadedUrl().contains("/consent/"));
        assertFalse(SubscriptionController.getInstance().isPaidUser());
    }

    @Test
    public void aFlashSaleBlocksTheTrialUntilItsDaysHavePassed() throws Exception {
        // the Hindi group's catalogue sells a seven-day flash plan beside its monthly plan
        Activity catalogue = logIn(2);
        assertTrue(SubscriptionController.getInstance().isTrialBlocked());
        ScrMyPlan flash = openPlans(catalogue);
        assertTrue(waitFor(() -> find(flash.getWindow().getDecorView(), "All lessons for a month, at the sale price") != null));
        TextView offer = flash.findViewById(R.id.tvOfferText);
        assertTrue(waitFor(() -> offer.getText().toString().startsWith("Offer ends in 167:")));

        // a week after signing up the sale's expiry task runs: the monthly plan is offered without the sale
        BackgroundJobsTest.runWork("TASK_FLASH_PLAN_SALE_EXPIRY_" + UserSessionManager.getInstance().getUserName());
        assertTrue(waitFor(() -> SubscriptionController.getInstance().getPendingExpiry()));
        ScrMyPlan monthly = openPlans(catalogue);
        assertTrue(waitFor(() -> find(monthly.getWindow().getDecorView(), "All lessons for a month") != null));
        assertFalse(monthly.findViewById(R.id.tvOfferText).isShown());
    }

    @Test
    public void codesAreRefusedByTheServerAndAnEmptyOneByTheScreen() throws Exception {
        Activity catalogue = logIn();
        ScrMyPlan plans = openPlan(catalogue);
        tap(plans, "Coupon code");
        assertTrue(waitFor(() -> plans.findViewById(R.id.etCouponCode) != null));
        assertFalse(plans.findViewById(R.id.btnPayNow).isEnabled()); // an empty code isn't sent
        ((EditText) plans.findViewById(R.id.etCouponCode)).setText("SAVE2024X");
        plans.findViewById(R.id.btnPayNow).performClick();
        assertTrue(waitFor(() -> "This coupon code is invalid or expired.".equals(toast())));

        catalogue.findViewById(R.id.navInstitutionCode).performClick();
        Activity promo = Robolectric.buildActivity(ScrPromoCode.class, Start.runUntilIdle()).setup().get();
        EditText code = promo.findViewById(R.id.etInstitutionCode);
        assertFalse(promo.findViewById(R.id.btnNext).isEnabled());
        code.setText("SCHOOL42");
        code.setText(" ");
        assertFalse(promo.findViewById(R.id.btnNext).isEnabled());
        code.setText("SCHOOL42");
        promo.findViewById(R.id.btnNext).performClick();
        assertTrue(waitFor(() -> "Invalid code".equals(toast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the screen is usable again
        assertFalse(SubscriptionController.getInstance().isPremium());
    }

    @Test
    public void paymentHistoryListsPaymentsAndRenewOpensPlans() throws Exception {
        Activity catalogue = logIn();
        ScrMyPlan carrier = openPlan(catalogue);
        tap(carrier, "Robi");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        assertTrue(waitFor(() -> find(carrier.getWindow().getDecorView(), "Payment failed") != null));
        // what the daily network job fetches (SlingTaskService.runDailyNetworkJobs): the failed attempt isn't listed
        AtomicBoolean fetched = new AtomicBoolean();
        EventCenter.getInstance().getChannel(8).register((event, data) -> {
            if (event == 178)
                fetched.set(true);
            return 3;
        });
        PaymentController.getInstance().fetchPaymentHistory();
        assertTrue(waitFor(fetched::get));

        catalogue.findViewById(R.id.navPayments).performClick();
        Activity history = Robolectric.buildActivity(ScrPayment.class, Start.runUntilIdle()).setup().get();
        assertTrue(history.findViewById(R.id.llEmptyList).isShown());
        history.findViewById(R.id.btnCatalogueUnlock).performClick();
        assertEquals(ScrMyPlan.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rewardedAdFindsNoFillAndTheTopicStaysLocked() throws Exception {
        logIn();
        Activity home = openCourse(111);
        tap(home, "Talking about the weather");
        // the first tap starts the ad service, the second asks for an ad, which finds no fill
        for (int tap = 0; tap < 3; tap++) {
            ShadowToast.reset();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnWatchAd).performClick();
            assertTrue(waitFor(() -> toast() != null && ShadowDialog.getLatestDialog().isShowing()));
        }
        assertEquals(home.getString(R.string.msg_something_went_wrong_try_again), toast());
        assertFalse(SubscriptionController.getInstance().isTopicUnlockedByAds(11121));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = "com.android.billingclient.api")
    public void playPassUnlocksTopicsOnlyWhenBought() throws Exception {
        logIn();
        Activity home = openCourse(111);
        tap(home, "Talking about the weather");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertFalse(GiapHelper.getInstance().hasGppPurchase());

        // the billing stand-in set to paid: Play now reports the pass, as on connecting again
        PaidBilling.paid = true;
        GiapHelper.getInstance().queryPurchases();
        assertTrue(waitFor(() -> GiapHelper.getInstance().hasGppPurchase()));
        Activity paid = openCourse(111);
        tap(paid, "Talking about the weather");
        assertEquals(ScrBotChatConversation.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
    }

    /** The billing stand-in answering paid for the Play Pass, which only a test may do. */
    @Implements(BillingClient.class)
    public static class PaidBilling {
        static boolean paid;
        @RealObject
        BillingClient real;

        @Implementation
        protected Purchase.PurchasesResult queryPurchases(String skuType) throws JSONException {
            Purchase.PurchasesResult unpaid = Shadow.directlyOn(real, BillingClient.class, "queryPurchases", ReflectionHelpers.ClassParameter.from(String.class, skuType));
            List<Purchase> purchases = new ArrayList<>(unpaid.getPurchasesList());
            if (paid)
                purchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"com.dordavia.utter.gpp\",\"purchaseToken\":\"pass\",\"purchaseTime\":1}", ""));
            return new Purchase.PurchasesResult(unpaid.getBillingResult(), purchases);
        }
    }

    /** From the catalogue's Upgrade tab to the payment options of the plan chosen first, each lying on the screen. */
    static ScrMyPlan openPlan(Activity catalogue) {
        ScrMyPlan plans = openPlans(catalogue);
        onScreen(plans, "All lessons for a year");
        onScreen(plans, "Continue");
        tap(plans, "Continue");
        onScreen(plans, "Card");
        return plans;
    }

    /** The plan screen of the catalogue's Upgrade tab. */
    static ScrMyPlan openPlans(Activity catalogue) {
        catalogue.findViewById(R.id.llUpgrade).performClick();
        Intent next = Start.runUntilIdle();
        assertEquals(ScrMyPlan.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ScrMyPlan.class, next).setup().get();
    }

    // ------------------------------------------------------------------ helpers

    /** The course page of the product, with its topics listed. */
    static Activity openCourse(int productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrHome.class).putExtra("EXTRA_PRODUCT_ID", productId);
        Activity home = Robolectric.buildActivity(ScrHome.class, intent).setup().get();
        assertTrue(waitFor(() -> find(home.getWindow().getDecorView(), "Greeting people") != null));
        return home;
    }

    /** Waits until the text shows and checks that it lies on the screen, with room to be seen and tapped. */
    static void onScreen(Activity screen, String text) {
        // what comes from the server arrives on a background thread: give it real time
        assertTrue(text, waitFor(() -> find(screen.getWindow().getDecorView(), text) != null, Duration.ofMillis(100)));
        assertTrue(text + " lies off the screen", find(screen.getWindow().getDecorView(), text).getGlobalVisibleRect(new Rect()));
    }

    /** Taps the row that shows the text. */
    static void tap(Activity screen, String text) {
        View row = find(screen.getWindow().getDecorView(), text);
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
