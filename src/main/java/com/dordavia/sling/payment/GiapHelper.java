/*
 * Bridges Google Play Billing to the app's event system. When the client becomes ready, a purchase
 * query is triggered. SKU detail responses are cached for price lookups. Purchase updates are
 * split into the pass subscription, which is saved in settings and may move a user inside India
 * into a default group, and all other items, which are consumed and reported as payment results on
 * channel 18. The class also listens on channel 8 for three event numbers that query SKU details
 * or record group changes. The saved record, the India-group flag and a per-user dialogue flag are
 * all kept in SettingsManager.
 */
package com.dordavia.sling.payment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.types.PaymentMethod;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.model.payment.PaymentResult;
import com.dordavia.sling.payment.billing.BillingManager;
import com.dordavia.sling.payment.billing.PurchaseRecord;
import com.dordavia.sling.ui.EventLogger;

import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton that receives BillingManager callbacks and channel-8 events. It persists one SKU
 * ("com.dordavia.utter.gpp") as a purchase record and sends every other purchase for
 * consumption.
 */
public class GiapHelper implements BillingManager.BillingListener, EventListener
{

    private static final GiapHelper instance = new GiapHelper();
    /**
     * isDialogueShown builds this key from the current user name and setDialogueShown reads it, so
     * setDialogueShown writes under whatever key the last isDialogueShown call produced.
     */
    private static String dialogueShownKey;
    /**
     * Holds the group id saved just before the gppindia promo code is applied; the event 148
     * handler logs it.
     */
    private static int previousGroupId;
    private BillingManager billingManager;
    /**
     * Filled by onSkuDetailsResponse; until then every price, currency and details lookup finds
     * nothing.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();

    private GiapHelper()
    {
        // Because registration happens here, the eagerly created instance starts listening on
        // channel 8 as soon as the class is initialised.
        registerBillingListener();
    }

    public static GiapHelper getInstance()
    {
        return instance;
    }

    /**
     * Posts event 299 on channel 8 only while a pass record is saved and the current user's
     * dialogue flag is still false.
     */
    private void notifyPurchaseStatus(PurchaseRecord purchaseRecord)
    {

        if (hasGppPurchase() && !isDialogueShown())
            EventLogger.notifyEvent(8, 299, purchaseRecord);

    }

    /**
     * Reacts to the group the user left. Only ids 5, 4 and 6 are handled, and only id 5 changes
     * state, by setting the India-group flag; any other id does nothing.
     */
    private void handleDefaultGroupSwitch(int oldGroupId)
    {
        switch (oldGroupId)
        {

            case 5:
                SettingsManager.getInstance().putBoolean("IS_USER_IN_GPP_INDIA_GROUP", true);
                Logger.log(Log.INFO, "GIAPHelper", "Indian GPP user already in default GPP group");
                break;

            case 4:
                Logger.log(Log.INFO, "GIAPHelper", "Cannot switch user to default GPP group since user already made a purchase.");
                break;

            case 6:
                Logger.log(Log.INFO, "GIAPHelper", "Cannot switch MLG user to default GPP group");
                break;
        }

    }

    private void switchIndianUserToGpp()
    {

            // Everything below runs only for users inside India; users elsewhere stay in their
            // group.
            if(!GroupController.getInstance().isOutsideIndia())
            {
                Logger.log(Log.INFO, "GIAPHelper", "Indian GPP customer");

                if (GroupController.getInstance().hasGroupLanguage(UserSessionManager.getInstance().getUserName())) {
                    Logger.log(Log.INFO, "GIAPHelper", "Cannot switch MLG user to default GPP group");
                    return;
                }

                // A user with an active or store subscription keeps their group. Otherwise the
                // promo code is applied, unless the India-group flag is already set.
                if (SubscriptionController.getInstance().hasActiveSubscription() || SubscriptionController.getInstance().hasStoreSubscription())
                    Logger.log(Log.INFO, "GIAPHelper", "Cannot switch user to default GPP group since user already made a purchase.");
                else if (!isIndianGppGroupUser()) {
                    // The current id is stored before the group changes so the old id can be
                    // logged afterwards.
                    previousGroupId = GroupController.getInstance().getGroupId();
                    GroupController.getInstance().applyPromoCode(UserSessionManager.getInstance().getUserName(), "gppindia");
                } else
                    Logger.log(Log.INFO, "GIAPHelper", "Indian GPP user already in default GPP group");
            }


    }

    private void handleGooglePlayPassPurchase(Purchase purchase)
    {

        PurchaseRecord currentPurchaseRecord = getGppPurchase();

        // Only the first SKU of the purchase is recorded.
        PurchaseRecord purchaseRecord = new PurchaseRecord(purchase.getOrderId(), purchase.getSkus().get(0), purchase.getPurchaseTime(), purchase.getPurchaseToken());

        // For a first purchase, saveGppPurchase switches the group and posts the event. For a
        // known purchase, the record is rewritten only if it differs, but the group switch and
        // notification still run, and the notification carries the record read before any rewrite.
        if (currentPurchaseRecord == null)//if no saved record case (i.e. initial purchase)
            saveGppPurchase(purchaseRecord);
        else//update saved record case
        {
            if (!currentPurchaseRecord.equals(purchaseRecord))
                saveGppPurchase(purchaseRecord);

            switchIndianUserToGpp();
            notifyPurchaseStatus(currentPurchaseRecord);
        }

    }

    private void clearGppPurchaseRecord()
    {

        // Does nothing when no record is saved, so repeated updates without a pass purchase post
        // the null event only once.
        if (getGppPurchase() != null)
        {
            setGppPurchase(null);
            EventLogger.notifyEvent(8, 299, null);
        }
    }

    private void registerBillingListener() {
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    private void saveGppPurchase(PurchaseRecord purchaseRecord)
    {
        setGppPurchase(purchaseRecord);
        switchIndianUserToGpp();
        EventLogger.notifyEvent(8, 299, purchaseRecord);
    }

    public void setDialogueShown(boolean shown)
    {
        SettingsManager.getInstance().putBoolean(dialogueShownKey, shown);
    }

    public void setGppPurchase(PurchaseRecord purchaseRecord) {

        // A null record clears the saved purchase, resets the dialogue flag and the India-group
        // flag, and sends a disabled analytics event. A non-null record overwrites the stored
        // object and sends an enabled event.
        if(purchaseRecord == null)
        {
            SettingsManager.getInstance().remove("GPP_PURCHASE");
            setDialogueShown(false);
            SettingsManager.getInstance().putBoolean("IS_USER_IN_GPP_INDIA_GROUP", false);
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Payments", "GPP_SUBSCRIPTION_CHANGED",
                    UtterApp.appContext.getString(R.string.anl_gpp_subscription_disabled)).build());
        }else
        {
            SettingsManager.getInstance().putObject("GPP_PURCHASE", purchaseRecord);
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Payments", "GPP_SUBSCRIPTION_CHANGED",
                    UtterApp.appContext.getString(R.string.anl_gpp_subscription_enabled)).build());
        }

    }

    public void launchPurchaseFlow(Activity activity, String productId)
    {
        // Does nothing before initBillingManager has run or after disconnectBilling.
        if(billingManager != null)
            billingManager.launchPurchaseFlow(activity, productId, "inapp");
    }

    @Override
    public void onConsumeFinished(String token, int code)
    {
        // Code 0 counts as success, matching the response-code checks elsewhere in this class.
        if (code == 0)
            Logger.log(Log.DEBUG, "GIAPHelper", "GIAP Consumption successful. : " + token + " : result: " + code);
        else
            Logger.log(Log.ERROR, "GIAPHelper", "GIAP Consumption failed. :" + code);
    }

    @Override
    public void onBillingReady()
    {
        Logger.log(Log.DEBUG, "GIAPHelper", "onBillingClientSetupFinished");
        queryPurchases();
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skusList) {
        // Replaces the cache with whatever list arrives, regardless of the response code.
        skuDetailsList = skusList;
        Logger.log(Log.DEBUG, "GIAPHelper", "GIAP onQuerySkuDetailsFinished :  " + ((responseCode == 0) ? "success" : "failed"));
    }

    @Override
    public void onPurchasesUpdated2(int responseCode, List<Purchase> purchases) {
        Purchase purchaseData = null;

        // Only a successful response is scanned. For any other code the list is left as is and
        // goes straight to result reporting.
        if (responseCode == 0) {

            for (Purchase purchase : purchases)
            {

                // The pass SKU is saved and later removed from the list. Every other purchase is
                // sent for consumption and still reported below.
                if ("com.dordavia.utter.gpp".equals(purchase.getSkus().get(0)))
                {
                    purchaseData = purchase;
                    Logger.log(Log.DEBUG, "GIAPHelper", "GIAP onPurchasesUpdated : handleGooglePlayPassPurchase");
                    handleGooglePlayPassPurchase(purchase);
                } else
                {
                    Logger.log(Log.DEBUG, "GIAPHelper", "GIAP onPurchasesUpdated : sending for consumption : " + purchase.getSkus().get(0));
                    billingManager.consumePurchase(purchase.getPurchaseToken());
                }
            }
        }

        // If several pass purchases are present, only the last one seen is removed. When none was
        // found, which includes every non-zero response, the saved pass record is cleared.
        if (purchaseData != null)
            purchases.remove(purchaseData);
        else
            clearGppPurchaseRecord();

        // Example: a successful update holding only the pass purchase leaves an empty list. A
        // PaymentResult carrying error text is then posted on channel 18 for response code 0,
        // which getErrorMessageRes maps to the generic message.
        if (purchases == null || purchases.isEmpty()) {
            String error = UtterApp.appContext.getString(getErrorMessageRes(responseCode));
            PaymentResult paymentResult = new PaymentResult(0, PaymentMethod.Google_Play, error);
            EventLogger.notifyEvent(18, 257, paymentResult);
            return;
        }

        for (Purchase purchase : purchases) {

            PaymentResult paymentResult = new PaymentResult();
            paymentResult.setOrderId(purchase.getOrderId());
            paymentResult.setTxnTs(purchase.getPurchaseTime());
            paymentResult.setTxnId(purchase.getPurchaseToken());
            paymentResult.setPaymentMethod(PaymentMethod.Google_Play);

            // The amount is in whole currency units. Amount, currency and country are set only
            // when it is positive, so a SKU missing from the cache leaves them unset.
            double amount = getSkuPriceValue(purchase.getSkus().get(0));

            if (amount > 0) {
                paymentResult.setAmount(amount);
                paymentResult.setCurrencyCode(getSkuCurrencyCode(purchase.getSkus().get(0)));
                paymentResult.setCountryCode(SettingsManager.getInstance().getString("USER_COUNTRY", ""));
            }

            paymentResult.setStatusCode(responseCode);

            // Result 1 is set for a success code and 2 for any other; event 225 on channel 8 is
            // posted before each result.
            if (responseCode != 0) {
                paymentResult.setResult(2);
            } else
                paymentResult.setResult(1);

            EventLogger.notifyEvent(8, 225, null);
            EventLogger.notifyEvent(18, 257, paymentResult);
        }
    }

    /**
     * After this, purchase launches and queries do nothing until initBillingManager is called
     * again.
     */
    public void disconnectBilling() {
        if (billingManager != null) {
            billingManager.destroy();
            billingManager = null;
        }
    }

    @Override
    public int eventNotify(int eventNumber, Object data) {

        // Returns 2 for each of the three handled event numbers and 3 for any other.
        switch (eventNumber) {
            case 108:
                // Queries SKU details for all plan names, but only when Google Play is an enabled
                // method; the response fills skuDetailsList.
                if (PaymentController.getInstance().isPaymentMethodEnabled(PaymentMethod.Google_Play))
                    consumeInAppPurchases(PlanStore.getInstance().getPlanNames());
                return 2;

            case 148:
                // While a pass purchase is saved, this logs the group id kept by
                // switchIndianUserToGpp and sets the India-group flag.
                if(hasGppPurchase())
                {
                    Logger.log(Log.INFO, "GIAPHelper", "Switching in default GPP group");
                    HashMap<String, Object> eventMap = new HashMap<>();
                    eventMap.put(FirebaseStorylineController.oldGroupIdKey, previousGroupId);
                    FirebaseStorylineController.getInstance().logStorylineEvent(FirebaseStorylineController.gppGroupChangeEvent, eventMap);

                    SettingsManager.getInstance().putBoolean("IS_USER_IN_GPP_INDIA_GROUP", true);
                }
                return 2;

            case 152:

                if(hasGppPurchase()) {
                    // Precondition: data must be a non-null Integer, because the cast unboxes it
                    // and throws otherwise.
                    int previousGroup = (int) data;
                    handleDefaultGroupSwitch(previousGroup);
                }

                return 2;

            default:
                return 3;

        }
    }

    public PurchaseRecord getGppPurchase() {
        return SettingsManager.getInstance().getObject("GPP_PURCHASE", PurchaseRecord.class);
    }

    /**
     * Scans the list linearly and returns the first entry whose SKU matches exactly, or null.
     */
    public SkuDetails findSkuDetails(String sku) {

        if(!skuDetailsList.isEmpty())
        for(SkuDetails skuDetails : skuDetailsList) {

            if(skuDetails.getSku().equals(sku))
                return skuDetails;
        }

        return null;
    }

    public String getSkuPrice(String sku) {

        SkuDetails skuDetails = findSkuDetails(sku);

        return skuDetails != null ? skuDetails.getPrice() : null;
    }

    public double getSkuPriceValue(String sku) {

        // Returns -1 both when the cache is empty and when the SKU is absent. Example: 4990000
        // micros gives 4.99, and a value of 0 is returned as 0.
        if(skuDetailsList.isEmpty())
            return -1;

        SkuDetails skuDetails = findSkuDetails(sku);
        double priceValue = skuDetails != null ? skuDetails.getPriceAmountMicros() : -1;

        // Prices are reported in micros
        return priceValue > 0 ? priceValue /1000000 : priceValue;
    }

    public String getSkuCurrencyCode(String sku) {

        SkuDetails skuDetails = findSkuDetails(sku);

        return skuDetails != null ? skuDetails.getPriceCurrencyCode() : null;
    }

    public void initBillingManager(Context context) {
        billingManager = new BillingManager(context, this);
    }

    public boolean isBillingReady() {
        return billingManager != null ? billingManager.isReady() : false;
    }


    public boolean isDialogueShown()
    {
        // The key includes the current user name, so each user has their own flag. Building it
        // here also sets the key that setDialogueShown uses.
        dialogueShownKey = "IS_GOOGLE_PLAY_PASS_DIALOGUE_SHOWN_FOR_" + UserSessionManager.getInstance().getUserName();
        return SettingsManager.getInstance().getBoolean(dialogueShownKey, false);
    }

    public boolean hasGppPurchase()
    {
        return getGppPurchase() != null;
    }

    public boolean isIndianGppGroupUser()
    {
        return SettingsManager.getInstance().getBoolean("IS_USER_IN_GPP_INDIA_GROUP", false);
    }

    public void queryPurchases() {

        // Skipped when billing is missing or not ready; onBillingReady calls this once it is
        // ready.
        if (isBillingReady())
            billingManager.queryPurchases();
    }

    public void consumeInAppPurchases(List<String> products) {

        if (billingManager != null) {
            // Queries in-app SKU details for the given products, while the actual consume calls
            // happen in onPurchasesUpdated2.
            billingManager.querySkuDetails("inapp", products);
        }
    }

    public int getErrorMessageRes(int responseCode) {

        // Maps billing response codes to message resources. Codes -1 and 2 share the disconnected
        // text, and 0 or any unlisted code gets the generic error.
        switch (responseCode) {

            case -999:
                return R.string.error_transaction_verification_failed_with_google;
            case -1:
                return R.string.error_service_disconnected;
            case 1:
                return R.string.failure_user_cancelled;
            case 2:
                return R.string.error_service_disconnected;
            case 3:
                return R.string.failure_billing_unavailable;
            case 4:
                return R.string.failure_item_unavailable;
            case 5:
                return R.string.error_developer_error;
            case 6:
                return R.string.error_in_payment;
            case 7:
                return R.string.failure_item_already_owned;
            case 8:
                return R.string.failure_item_not_owned;
            default:
                return R.string.error_something_went_wrong;
        }
    }
}
