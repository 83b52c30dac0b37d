/*
 * Keeps the user's plans, subscriptions and paid state in local stores in step with the server,
 * and answers lock, expiry and button-text questions from those stores.
 * requestPlansAndSubscriptions sends a GET tagged 9184. The reply comes back through eventNotify,
 * which hands the parsed ResPlanSubscriptions to PlanFetchTask. applyPlanSubscriptions then wipes
 * and rebuilds PlanStore, ProductPlanMappingManager and PlanSubscriptionRepository before working
 * out the flash sale state again. Purchase posts (9141), unsubscribe posts (9177) and live session
 * count updates (9185) return through the same eventNotify, and the purchase and count handlers
 * call refreshPlans so the stores follow the server. The trialBlocked and pendingExpiry flags live
 * only in this singleton's memory, while the paid flags and ad unlocks are persisted through
 * UserSettings and SettingsManager.
 */
package com.dordavia.sling.controller;

import android.os.AsyncTask;
import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.DeviceApi;
import com.dordavia.sling.api.LambdaApi;
import com.dordavia.sling.api.PaymentApi;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequestBuilder;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.database.FortumoConfigManager;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.database.PlanSubscriptionRepository;
import com.dordavia.sling.database.ProductCache;
import com.dordavia.sling.database.ProductPlanMappingManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.CatalogueConfiguration;
import com.dordavia.sling.model.LiveChatPaymentUIInfo;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.PlanSubscription;
import com.dordavia.sling.model.UpdateUserLiveSessionCountRequest;
import com.dordavia.sling.model.UserPlanSubscription;
import com.dordavia.sling.model.catalogue.CurrentCatalogue;
import com.dordavia.sling.model.catalogue.ProductPlanMapping;
import com.dordavia.sling.model.catalogue.ResPlanSubscriptions;
import com.dordavia.sling.model.payment.PurchaseRequest;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

public class SubscriptionController implements EventListener {


    /**
     * Created eagerly when the class loads, so the constructor's event registration and
     * rescheduleFlashSale run before any caller gets the instance.
     */
    private static final SubscriptionController instance = new SubscriptionController();
    /**
     * Kept only in memory. rescheduleFlashSale sets them, and besides the public setters only
     * reset() clears pendingExpiry.
     */
    private boolean trialBlocked, pendingExpiry;

    /**
     * Registers for web service results first, so replies to requests sent after this point reach
     * eventNotify. rescheduleFlashSale here works from whatever plans PlanStore already holds.
     */
    private SubscriptionController() {
        registerEventListener();
        rescheduleFlashSale();
    }

    /**
     * Runs on PlanFetchTask's background thread. Replaces rather than merges the stored plan data:
     * the three stores are cleared first, so a plan or subscription missing from the response
     * disappears locally.
     */
    private void applyPlanSubscriptions(ResPlanSubscriptions resPlanSubscriptions) {

        String userName = UserSessionManager.getInstance().getUserName();
        ArrayList<PlanSubscription> planSubscriptions = resPlanSubscriptions.getPlanList();

        PlanStore.getInstance().clearSubscriptions();
        ProductPlanMappingManager.getInstance().clearMappings();
        PlanSubscriptionRepository.getInstance().clearSubscriptions();
        SlingTaskHelper.cancelTask(UtterApp.appContext, "TASK_SUBSCRIPTION_EXPIRY");

        CatalogueConfiguration catalogueConfiguration = new CatalogueConfiguration(
                resPlanSubscriptions.getDefaultPlanId(),
                resPlanSubscriptions.getPopularPlanId(),
                resPlanSubscriptions.getTrialSessionLabel(),
                resPlanSubscriptions.getPaidSessionLabel(),
                resPlanSubscriptions.getTopupSessionLabel()
        );
        // Stored as JSON under CATALOGUE_CONFIGURATION; getCatalogueConfiguration reads the same
        // key back.
        saveCatalogueConfiguration(JsonUtils.toJson(catalogueConfiguration));

        // The server's ever-paid flag goes straight to UserSettings, where isPremium and
        // hasActiveSubscription read it.
        setEverPaid(resPlanSubscriptions.isEverPaid());
        int totalPlans = planSubscriptions.size();

        // isSubCatalogue turns true once any plan lists an available product. setPaidCatalogue
        // turns true once any plan whose type is not 1 has a subscribed product. Both start false,
        // so an empty plan list leaves the catalogue and the user marked unpaid.
        boolean isSubCatalogue = false;
        boolean setPaidCatalogue = false;

        for (int i = 0; i < totalPlans; i++) {
            PlanSubscription planSubscription = planSubscriptions.get(i);

            PlanStore.getInstance().savePlanSubscription(planSubscription);
            if (planSubscription.getFortumoConfig() != null) {
                FortumoConfigManager.getInstance().saveConfig(planSubscription.getFortumoConfig());
            }
            ArrayList<Integer> allAvailableProducts = planSubscription.getAvailbleForProducts();
            int baseProductsCount = allAvailableProducts.size();
            int productId;
            if (isSubCatalogue == false && baseProductsCount > 0) {
                isSubCatalogue = true;
            }
            for (int j = 0; j < baseProductsCount; j++) {
                productId = allAvailableProducts.get(j);
                // Products from getAvailbleForProducts are inserted with third argument 1, and
                // subscribed products below with 0. A plan id that does not parse as an integer
                // throws NumberFormatException and stops the rebuild after the stores were already
                // cleared.
                ProductPlanMappingManager.getInstance().insertMapping(new ProductPlanMapping(Integer.parseInt(planSubscription.getPlanId()), productId, 1));
            }

            ArrayList<PlanSubscription> subscribedProducts = planSubscription.getSubscribedProducts();
            int subscribedProductsCount = subscribedProducts.size();

            for (int l = 0; l < subscribedProductsCount; l++) {
                PlanSubscription subscribedProduct = subscribedProducts.get(l);

                // a subscription under any plan whose type is not 1 marks the user as paid
                if (setPaidCatalogue == false && planSubscription.getPlanType() != 1) {
                    setPaidCatalogue = true;
                }

                // getIdMapping gives a map keyed by raw product id. Each key gets its own mapping
                // row and its own UserPlanSubscription carrying the mapped value, so one
                // subscribed product can produce several stored rows.
                HashMap<Integer, Integer> baseIdMap = ProductCache.getInstance().getIdMapping(subscribedProduct.getProductIds());
                for (Integer baseRawProductId : baseIdMap.keySet()) {
                    ProductPlanMappingManager.getInstance().insertMapping(new ProductPlanMapping(Integer.parseInt(planSubscription.getPlanId()), baseRawProductId, 0));
                    UserPlanSubscription userPlanSubscription = new UserPlanSubscription(userName, Integer.parseInt(planSubscription.getPlanId()), subscribedProduct.getSubscriptionStartTS(), subscribedProduct.getSubscriptionEndTS(), subscribedProduct.getCompletedLiveSessions(), subscribedProduct.getCompletedBotSessions(), subscribedProduct.getPlanState(), resPlanSubscriptions.getCatalogueId(), baseIdMap.get(baseRawProductId), baseRawProductId, subscribedProduct.isRenewal(), planSubscription.getPlanType());
                    PlanSubscriptionRepository.getInstance().saveSubscription(userPlanSubscription);
                }
                // The tag joins the user name and the plan id, e.g. TASK_SUBSCRIPTION_EXPIRY_ then
                // the user name, an underscore and 12. Every subscribed product of the same plan
                // therefore schedules under one tag.
                String expiryTaskTag = "TASK_SUBSCRIPTION_EXPIRY_" + userName + "_" + planSubscription.getPlanId();
                SlingTaskHelper.scheduleSubscriptionExpiry(UtterApp.appContext, subscribedProduct.getSubscriptionEndTS(), expiryTaskTag);
            }
        }

        CurrentCatalogue currentCatalogue = CatalogueController.getInstance().getCurrentCatalogue();
        // The catalogue's paid flag comes from isSubCatalogue, while the user's paid flag below
        // comes from setPaidCatalogue. Without a current catalogue only the user flag is written.
        if (currentCatalogue != null) {
            Logger.log(Log.DEBUG, "SubscriptionController", "Current catalogue " + currentCatalogue.getCatalogueId() + " isPaid " + isSubCatalogue);
            currentCatalogue.setPaidCatalogue(isSubCatalogue);
        }
        setPaidCatalogue(setPaidCatalogue);
        // Runs last so the flash plan lookup sees the plans just saved to PlanStore.
        rescheduleFlashSale();
    }


    /**
     * Cancels the task under this tag before scheduling it again, so repeated calls move the
     * pending expiry time instead of adding a second task.
     */
    private void scheduleFlashSaleExpiry(long millisUntilExpiry) {
        Logger.log(Log.DEBUG, "SubscriptionController", "startFlashSaleExpiryTask");
        cancelFlashSaleExpiry();
        String flashPlanSaleExpiryTaskTag = "TASK_FLASH_PLAN_SALE_EXPIRY_" + UserSessionManager.getInstance().getUserName();
        SlingTaskHelper.scheduleTask(UtterApp.appContext, millisUntilExpiry, flashPlanSaleExpiryTaskTag);
    }

    private void cancelFlashSaleExpiry() {
        // The tag is scoped by user name, so it must be built with the same user name that was
        // current when the task was scheduled.
        String flashPlanSaleExpiryTaskTag = "TASK_FLASH_PLAN_SALE_EXPIRY_" + UserSessionManager.getInstance().getUserName();
        SlingTaskHelper.cancelTask(UtterApp.appContext, flashPlanSaleExpiryTaskTag);
        Logger.log(Log.DEBUG, "SubscriptionController", "cancelFlashSaleExpiryTask");
    }


    public static SubscriptionController getInstance() {
        return instance;
    }

    /**
     * Works out trialBlocked and pendingExpiry from the flash plan's duration in days and the
     * signup date. Example: for a plan named flash_7 where TimeUtils.daysBetween reports 3 days
     * since signup, 3 <= 7, so a task is scheduled for signup + 7 × 86400000 ms. If the sale has
     * ended, or has under a second left, pendingExpiry is set instead and the task is cancelled.
     * pendingExpiry is never set back to false here.
     */
    private void rescheduleFlashSale() {
        int flashPlanSaleDurationDays = getFlashSaleDurationDays();
        if (flashPlanSaleDurationDays > 0) {
            setTrialBlocked(true);//if flash plan is enabled, disable trial by default
            boolean withinFlashPlanValidity = TimeUtils.daysBetween(LoginController.getInstance().getSignupDate(), System.currentTimeMillis())
                    <= flashPlanSaleDurationDays;
            if (withinFlashPlanValidity) {
                long millisUntilExpiry = getMillisUntilExpiry(flashPlanSaleDurationDays);
                if (millisUntilExpiry > 1000L) {//1 second
                    scheduleFlashSaleExpiry(millisUntilExpiry);
                } else {
                    //flash plan sale expires in less than 1 second
                    setPendingExpiry(true);
                    cancelFlashSaleExpiry();
                }
            } else {
                //flash plan sale expired
                setPendingExpiry(true);
                cancelFlashSaleExpiry();
            }
        } else {
            setTrialBlocked(false);//flash plan is not enabled, so no need to disable trial
        }
    }

    private void registerEventListener() {
        // Subscribes this object to event channel 3 with the value 1000. eventNotify then acts on
        // the request codes 9184, 9177, 9141 and 9185.
        EventCenter.getInstance().getChannel(3).register(this, 1000);
    }

    public boolean getPendingExpiry() {
        return pendingExpiry;
    }

    /**
     * In a subscription catalogue, the user-wide lists are checked by plan type in the order 3, 4,
     * 2, 1 and the bundle, product and topic arguments are ignored; finding none locks the
     * session. In other catalogues only subscriptions for that bundle, product and topic count,
     * and the default is unlocked.
     */
    public boolean isLiveSessionLocked(int bundleId, int productId, int topicId) {
        if (getInstance().isSubscriptionCatalogue()) {
            //for subcatalogue, subscriptions of plan types 3 and 4 decide first
            ArrayList<UserPlanSubscription> flashSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(3);
            if (!flashSubscriptions.isEmpty()) {
                return flashSubscriptions.get(0).isLiveSessionLocked(true);
            }
            flashSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(4);
            if (!flashSubscriptions.isEmpty()) {
                return flashSubscriptions.get(0).isLiveSessionLocked(true);
            }

            //any subscription of plan type 2 keeps live sessions unlocked
            ArrayList<UserPlanSubscription> trialSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(2);
            if (!trialSubscriptions.isEmpty()) {
                return false;
            }

            ArrayList<UserPlanSubscription> paidSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(1);
            if (!paidSubscriptions.isEmpty()) {
                return paidSubscriptions.get(0).isLiveSessionLocked(true);
            }
            // No subscription of any of the four plan types means the session is locked.
            return true;
        } else {
            ArrayList<UserPlanSubscription> activeSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByStatus(bundleId, productId, topicId);
            if (!activeSubscriptions.isEmpty()) {
                //if activeSubscriptions present, dont lock live sessions
                return false;
            }
            // Consulted only when nothing active matches. The found subscription decides with
            // isLiveSessionLocked(false), unlike the true used in the subscription-catalogue path.
            UserPlanSubscription lastExpiredSubscription = PlanSubscriptionRepository.getInstance().findSubscription(bundleId, productId, topicId, 1);
            if (lastExpiredSubscription != null) {
                return lastExpiredSubscription.isLiveSessionLocked(false);
            }
            //otherwise live session allowed
            return false;
        }
    }

    /**
     * Reads the paid flag that applyPlanSubscriptions writes through setPaidCatalogue.
     */
    public boolean hasStoreSubscription() {
        return UserSettings.getInstance().isPaidUser();
    }

    /**
     * True exactly when findActiveSubscription finds nothing for this bundle, product and topic.
     */
    public boolean hasNoSubscription(int bundleId, int productId, int topicId) {
        UserPlanSubscription planSubscription = PlanSubscriptionRepository.getInstance().findActiveSubscription(bundleId, productId, topicId);
        return planSubscription == null;
    }

    /**
     * No active subscription gives false, not expired. Otherwise the subscription counts as
     * expired only once the current time is strictly past its stored expiry timestamp.
     */
    public boolean isSubscriptionExpired(int bundleId, int productId, int topicId) {
        UserPlanSubscription subscription = getUserSubscription(bundleId, productId, topicId);
        return subscription != null && System.currentTimeMillis() > subscription.getSubscriptionExipryTs();
    }

    public boolean isPaidUser() {
        // Paid if the server-derived paid flag is set or GiapHelper reports a purchase.
        return hasStoreSubscription() || GiapHelper.getInstance().hasGppPurchase();
    }

    public boolean isPremium() {
        // Also true for users who paid before but are not paid now.
        return UserSettings.getInstance().isPaidUserEver() || isPaidUser();
    }

    /**
     * Ad unlocks are kept per user as a list of topic ids in string form, so the int id is
     * converted before the lookup. A missing list means no topic is unlocked.
     */
    public boolean isTopicUnlockedByAds(int topicId) {

        String key = SettingsManager.getInstance().getUserScopedKey("AD_UNLOCKED_TOPICS");
        ArrayList<String> topicIds = SettingsManager.getInstance().getObject(key, ArrayList.class);
        if (topicIds != null && !topicIds.isEmpty() && topicIds.contains(String.valueOf(topicId))) {
            Logger.log(Log.DEBUG, "SubscriptionController", "topic unlocked by ads: " + topicId);
            Logger.log(Log.DEBUG, "SubscriptionController", "all topics unlocked so far: " + topicIds);
            return true;
        }
        return false;
    }

    /**
     * The reply carries request code 9141 and is handled in eventNotify. enqueueRequest picks the
     * queued post; otherwise postWithOptions is called with the flags false and true.
     */
    public void postPurchase(PurchaseRequest purchaseRequest, boolean enqueueRequest) {
        String requestPayload = JsonUtils.toJson(purchaseRequest);
        Logger.log(Log.INFO, "SubscriptionController", "Payment Request : " + requestPayload);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        if (enqueueRequest) {
            WebServiceHelper.postQueued(LambdaApi.POST_PAYMENT.getUrl(), requestPayload, headers, 9141, true);
        } else {
            WebServiceHelper.postWithOptions(LambdaApi.POST_PAYMENT.getUrl(), requestPayload, headers, 9141, false, true);
        }
    }

    /**
     * Does nothing unless UtterApp.isStandardUser is set. The PUT is tagged 9185, and a 200 reply
     * makes eventNotify call refreshPlans.
     */
    public void postLiveSessionCount(UpdateUserLiveSessionCountRequest updateUserLiveSessionCountRequest) {

        if (UtterApp.isStandardUser) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            WebServiceRequestBuilder requestBuilder = new WebServiceRequestBuilder(9185, DeviceApi.POST_SAVE_LIVE_SESSION_COUNT.getUrl(), WebServiceRequestBuilder.HttpMethod.PUT);
            requestBuilder.setHeaders(headers);
            requestBuilder.setBody(JsonUtils.toJson(updateUserLiveSessionCountRequest));
            WebServiceHelper.execute(requestBuilder.build());
        }
    }

    /**
     * Clears only the in-memory flash sale flags; scheduled tasks and persisted data stay as they
     * are.
     */
    public void reset() {
        setPendingExpiry(false);
        setTrialBlocked(false);
    }


    public void saveCatalogueConfiguration(String json) {
        SettingsManager.getInstance().putString("CATALOGUE_CONFIGURATION", json);
    }


    public void setTrialBlocked(boolean trialBlocked) {
        this.trialBlocked = trialBlocked;
    }


    public void setPendingExpiry(boolean pendingExpiry) {
        this.pendingExpiry = pendingExpiry;
    }

    /**
     * Persisted through UserSettings, unlike the two in-memory flags.
     */
    public void setEverPaid(boolean everPaid) {
        UserSettings.getInstance().setPaidUserEver(everPaid);
    }


    /**
     * Writes the UserSettings paid flag that hasStoreSubscription and isPaidUser read.
     */
    public void setPaidCatalogue(boolean isPaid) {
        UserSettings.getInstance().setPaidUser(isPaid);
    }

    /**
     * One slot per user name: each call overwrites the previous result, and getLastPurchaseRequest
     * reads the same key.
     */
    public void storePurchaseResult(PurchaseRequest purchaseRequest) {
        String key = "IN_APP_PURCHASE_RESULT_" + UserSessionManager.getInstance().getUserName();
        SettingsManager.getInstance().putObject(key, purchaseRequest);
    }

    /**
     * Counts one finished live session against the user's chat plan, and only in a subscription
     * catalogue. The first non-empty list in plan type order 3, 4, 2, 1 is used, and every entry
     * gets the first entry's count plus one; e.g. stored counts 2 and 1 both become 3. The count
     * is posted only when the plan id and the current catalogue id are both not -1. When it
     * reaches the plan's getNoOfLiveSessions, e.g. 3 of 3, EventLogger.notifyEvent(8, 260, null)
     * fires.
     */
    public void syncLiveSessionCount() {
        ArrayList<UserPlanSubscription> chatPlansSubscriptions = new ArrayList<>();
        if (getInstance().isSubscriptionCatalogue()) {
            //plan types are tried in the order 3, 4, 2, 1
            chatPlansSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(3);

            if (chatPlansSubscriptions.isEmpty()) {
                chatPlansSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(4);
            }

            if (chatPlansSubscriptions.isEmpty()) {
                chatPlansSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(2);
            }
            if (chatPlansSubscriptions.isEmpty()) {
                chatPlansSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(1);
            }
            if (!chatPlansSubscriptions.isEmpty()) {
                int planId = chatPlansSubscriptions.get(0).getPlanId();

                int newLiveSessionCount = chatPlansSubscriptions.get(0).getCompletedLiveSessionCount() + 1;
                for (UserPlanSubscription userPlanSubscription : chatPlansSubscriptions) {
                    userPlanSubscription.setCompletedLiveSessionCount(newLiveSessionCount);
                }
                // Saved before the network call, so the local count rises even when the post is
                // skipped for a non-standard user or fails.
                PlanSubscriptionRepository.getInstance().saveSubscriptions(chatPlansSubscriptions);
                int selectedCatalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
                if (planId != -1 && selectedCatalogueId != -1) {
                    postLiveSessionCount(new UpdateUserLiveSessionCountRequest(selectedCatalogueId, -1, newLiveSessionCount, planId, UserSessionManager.getInstance().getUserName()));
                    Plan plan = PlanStore.getInstance().getPlan(planId);
                    if (plan != null && newLiveSessionCount >= plan.getNoOfLiveSessions()) {
                        Logger.log(Log.INFO, "SubscriptionController", "updateUserLiveSessionsCount event");
                        EventLogger.notifyEvent(8, 260, null);

                    }

                }
            }
        }
    }

    /**
     * Reads, extends and writes back the same user-scoped list. A topic already present is not
     * added twice, and a missing list starts empty.
     */
    public void addTopicUnlockedByAds(int topicId) {
        String key = SettingsManager.getInstance().getUserScopedKey("AD_UNLOCKED_TOPICS");
        ArrayList<String> unlockedTopics = SettingsManager.getInstance().getObject(key, ArrayList.class);
        if (unlockedTopics == null) {
            unlockedTopics = new ArrayList<>();
        }
        if (!unlockedTopics.contains(String.valueOf(topicId))) {
            Logger.log(Log.DEBUG, "SubscriptionController", "topic added to unlocked by ads: " + topicId);
            Logger.log(Log.DEBUG, "SubscriptionController", "all topics unlocked so far: " + unlockedTopics);
            unlockedTopics.add(String.valueOf(topicId));
        }
        SettingsManager.getInstance().putObject(key, unlockedTopics);
    }

    /**
     * Needs both a type 4 subscription and a non-empty result from PlanStore.getPlans(3); either
     * list being empty gives false.
     */
    public boolean hasFlashPlanSubscription() {
        ArrayList<UserPlanSubscription> recurringSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(4);
        ArrayList<Plan> flashPlans = PlanStore.getInstance().getPlans(3);

        return !recurringSubscriptions.isEmpty() && !flashPlans.isEmpty();
    }

    /**
     * planId is sent as a string inside the JSON body. The reply is tagged 9177, and a 200 makes
     * eventNotify call PlanSubscriptionRepository.setSubscriptionsActive(false).
     */
    public void unsubscribePlan(String userName, int planId) {
        String body = JsonUtils.toJson(JsonUtils.toMap(
                new String[]{
                        "userName",
                        "planId"
                },
                new String[]{
                        userName,
                        "" + planId
                }));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        WebServiceHelper.postWithOptions(PaymentApi.POST_UNSUBSCRIBE_PLAN.getUrl(), body, headers, 9177, true, true);
    }

    /**
     * Dispatches web service results by request code, and result type 1 is treated as a failure
     * for every handled code. Return values: 9184 always gives 1; 9177 and 9141 give 2 for result
     * types 0 and 1, and 3 for any other type; 9185 and unrecognised codes give 3.
     */
    @Override
    public int eventNotify(int eventType, Object event) {
        switch (eventType) {
            case 9184:
                WebServiceResult result = (WebServiceResult) event;
                switch (result.getType()) {
                    case 0:
                        if (result.getStatusCode() == 200) {
                            Logger.log(Log.INFO, "SubscriptionController", "Plans Received");
                            // Only parsing happens here; applying the plans runs in PlanFetchTask
                            // off the main thread. A null result, from an empty body or invalid
                            // JSON, is reported with event 109 like a failed request.
                            ResPlanSubscriptions res = JsonUtils.fromJson(result.getBody().toString(),
                                    ResPlanSubscriptions.class);

                            if (res != null) {
                                PlanFetchTask task = new PlanFetchTask(eventType);
                                task.execute(res);
                            } else {
                                //Empty Plan JSON or JSON Error
                                Logger.log(Log.INFO, "SubscriptionController", "Get Plans Empty or JSON Error");
                                EventLogger.notifyEvent(8, 109, null);
                            }

                        } else {
                            Logger.log(Log.INFO, "SubscriptionController", "Failed to get Plans ");
                            EventLogger.notifyEvent(8, 109, null);
                        }

                        break;
                    case 1:
                        Logger.log(Log.INFO, "SubscriptionController", "Failed to get Plans ");
                        EventLogger.notifyEvent(8, 109, null);
                        break;
                }
                // Returned for every result type, including ones the inner switch does not handle.
                return 1;

            case 9177:
                result = (WebServiceResult) event;
                switch (result.getType()) {
                    case 0:
                        if (result.getStatusCode() == 200) {
                            Logger.log(Log.INFO, "SubscriptionController", "POST_UNSUBSCRIBE_PLAN Success");
                            // Local subscriptions are updated through
                            // setSubscriptionsActive(false) rather than by fetching plans again.
                            PlanSubscriptionRepository.getInstance().setSubscriptionsActive(false);
                            EventLogger.notifyEvent(8, 217, null);

                        } else {
                            Logger.log(Log.INFO, "SubscriptionController", "POST_UNSUBSCRIBE_PLAN Failue with response code : " + result.getStatusCode());
                            EventLogger.notifyEvent(8, 218, null);
                        }

                        break;
                    case 1:
                        Logger.log(Log.INFO, "SubscriptionController", "POST_UNSUBSCRIBE_PLAN Failue");
                        EventLogger.notifyEvent(8, 218, null);
                        break;
                    default:
                        return 3;
                }
                return 2;
            case 9141:
                result = (WebServiceResult) event;
                switch (result.getType()) {
                    case 0:
                        if (result.getStatusCode() == 200) {
                            // The reply body is read back as a PurchaseRequest. Only a payment
                            // status equal to the ordinal of PaymentStatus.SUCCESS counts as
                            // success.
                            PurchaseRequest purchaseRequest = JsonUtils.fromJson(result.getBody().toString(), PurchaseRequest.class);
                            Logger.log(Log.DEBUG, "SubscriptionController", "POST_IN_APP_PURCHASE success for user : " + purchaseRequest.getUserName());
                            if (purchaseRequest.getmPaymentStatus() == PaymentController.PaymentStatus.SUCCESS.ordinal()) {
                                // The stored result, plan refresh and payment history fetch happen
                                // only when the purchase belongs to the signed-in user name; event
                                // 226 fires either way.
                                if (purchaseRequest.getUserName().equals(UserSessionManager.getInstance().getUserName())) {
                                    storePurchaseResult(purchaseRequest);
                                    getInstance().refreshPlans();
                                    PaymentController.getInstance().fetchPaymentHistory();
                                }
                                EventLogger.notifyEvent(18, 226, purchaseRequest);
                            } else {
                                EventLogger.notifyEvent(18, 227, purchaseRequest);
                            }
                        } else {
                            Logger.log(Log.INFO, "SubscriptionController", "POST_IN_APP_PURCHASE ERROR");
                            EventLogger.notifyEvent(18, 228, null);
                        }
                        break;
                    case 1:
                        Logger.log(Log.INFO, "SubscriptionController", "POST_IN_APP_PURCHASE ERROR");
                        EventLogger.notifyEvent(18, 228, null);
                        break;
                    default:
                        return 3;
                }
                return 2;
            case 9185:
                result = (WebServiceResult) event;
                switch (result.getType()) {
                    case 0:
                        // Only a 200 reply triggers a plan refresh. Failures send no event, and
                        // the local count saved by syncLiveSessionCount stays.
                        if (result.getStatusCode() == 200) {
                            Logger.log(Log.INFO, "SubscriptionController", "Post live sessions count success");
                            getInstance().refreshPlans();
                        }
                        break;

                }
                return 3;
        }
        return 3;
    }

    /**
     * Returns null when nothing has been saved yet, because the default is the empty string.
     */
    public CatalogueConfiguration getCatalogueConfiguration() {
        String json = SettingsManager.getInstance().getString("CATALOGUE_CONFIGURATION", "");
        if (StringUtils.isEmpty(json)) return null;
        else {
            return JsonUtils.fromJson(json, CatalogueConfiguration.class);
        }
    }


    public UserPlanSubscription getUserSubscription(int bundleId, int productId, int topicId) {
        return PlanSubscriptionRepository.getInstance().findActiveSubscription(bundleId, productId, topicId);
    }


    /**
     * Returns the first flash plan in list order, or null if there is none; findNonFlashPlan does
     * the same for the first non-flash plan.
     */
    public Plan findFlashPlan(ArrayList<Plan> plans) {
        for (Plan plan : plans) if (isFlashPlan(plan)) return plan;
        return null;
    }

    /**
     * Takes the duration from the part after the first underscore of the flash plan's name, so
     * flash_7 gives 7. Returns -1 when there is no flash plan, when the name has no underscore, or
     * when that part is not an integer, because the exception is caught and logged.
     */
    public int getFlashSaleDurationDays() {
        Plan flashPlan = findFlashPlan(PlanStore.getInstance().getAllPlans());
        int durationDays = -1;
        if (flashPlan != null) {
            try {
                String plan = flashPlan.getPlanName();
                String[] parts = plan.split("_");
                durationDays = Integer.parseInt(parts[1]);
            } catch (Exception e) {
                Logger.log(Log.DEBUG, "SubscriptionController", "getFlashPlanSaleDurationInDays " + e.getMessage());
            }
        }
        return durationDays;
    }

    /**
     * Uses the same plan type order as the subscription-catalogue path of isLiveSessionLocked, but
     * without checking the catalogue. Types 3 and 4 give the chats-exhausted message with the
     * first flag true, and type 2 is never locked. Type 1 locks through
     * isLiveSessionLocked(false), and having no subscription leaves chat unlocked.
     */
    public LiveChatPaymentUIInfo getLiveChatPaymentUIInfo() {
        ArrayList<UserPlanSubscription> flashSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(3);
        if (!flashSubscriptions.isEmpty()) {
            boolean locked = flashSubscriptions.get(0).isLiveSessionLocked(true);
            return new LiveChatPaymentUIInfo(true, locked, R.string.msg_live_chat_chats_exhausted);
        }

        flashSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(4);
        if (!flashSubscriptions.isEmpty()) {
            boolean locked = flashSubscriptions.get(0).isLiveSessionLocked(true);
            return new LiveChatPaymentUIInfo(true, locked, R.string.msg_live_chat_chats_exhausted);
        }

        //any subscription of plan type 2 leaves live chat unlocked
        ArrayList<UserPlanSubscription> trialSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(2);
        if (!trialSubscriptions.isEmpty()) {
            return new LiveChatPaymentUIInfo(false, false, R.string.msg_free_trial_session_complete);
        }

        ArrayList<UserPlanSubscription> recurringSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(1);
        if (!recurringSubscriptions.isEmpty()) {
            boolean locked = recurringSubscriptions.get(0).isLiveSessionLocked(false);
            return new LiveChatPaymentUIInfo(false, locked, R.string.msg_free_trial_session_complete);
        }
        return new LiveChatPaymentUIInfo(false, false, R.string.msg_free_trial_session_complete);
    }

    /**
     * Returns the end of a window counted in days from the signup date, minus now; the result is
     * negative once the window has passed. The long literal keeps days × 86400000 from overflowing
     * int, e.g. 30 days is 2592000000 ms.
     */
    public long getMillisUntilExpiry(int validityPeriodDays) {
        long validTillMillis = LoginController.getInstance().getSignupDate() + (validityPeriodDays * 86400000L);
        return validTillMillis - System.currentTimeMillis();
    }

    /**
     * With no usable flash plan the duration is -1, which gives signup minus one day minus now, a
     * negative value.
     */
    public long getFlashSaleTimeLeft() {
        int trialSessionFlashSaleValDays = getFlashSaleDurationDays();
        return getMillisUntilExpiry(trialSessionFlashSaleValDays);
    }

    public Plan findNonFlashPlan(ArrayList<Plan> plans) {
        for (Plan plan : plans) if (!isFlashPlan(plan)) return plan;
        return null;
    }

    public PurchaseRequest getLastPurchaseRequest() {
        String key = "IN_APP_PURCHASE_RESULT_" + UserSessionManager.getInstance().getUserName();
        return SettingsManager.getInstance().getObject(key, PurchaseRequest.class);
    }

    public Plan getPlan(int planId) {
        return PlanStore.getInstance().getPlan(planId);
    }

    /**
     * Uses the non-queued get.
     */
    public void refreshPlans() {
        requestPlansAndSubscriptions(false, false);
    }

    public void refreshPlansOrForce(boolean force) {
        requestPlansAndSubscriptions(force, false);
    }

    /**
     * Runs only for standard users, and only once both a current catalogue and a non-empty user
     * name exist; otherwise it returns after a debug log. The GET_PLANS URL is a format string
     * filled with the user name, then the catalogue id, and the reply tagged 9184 arrives in
     * eventNotify.
     */
    public void requestPlansAndSubscriptions(boolean force, boolean enqueueRequest) {

        if (UtterApp.isStandardUser) {
            String userName = UserSessionManager.getInstance().getUserName();
            CurrentCatalogue currentCatalogue = CatalogueController.getInstance().getCurrentCatalogue();
            if (currentCatalogue == null) {
                Logger.log(Log.DEBUG, "SubscriptionController", "Cancelling getPlansAndSubscriptions since currentCatalogue null");
                return;
            }
            if (StringUtils.isEmpty(userName)) {
                Logger.log(Log.DEBUG, "SubscriptionController", "Cancelling getPlansAndSubscriptions since user not set");
                return;
            }
            String url = String.format(DeviceApi.GET_PLANS.getUrl(), userName, currentCatalogue.getCatalogueId());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            if (enqueueRequest) {
                WebServiceHelper.getQueued(url, null, headers, 9184, false);
            } else {
                WebServiceHelper.get(url, null, headers, 9184, false);
            }
        }
    }

    /**
     * With no current catalogue, the app is treated as a subscription catalogue, which sends the
     * lock, sync and button-text logic down the plan type path.
     */
    public boolean isSubscriptionCatalogue() {
        CurrentCatalogue currentCatalogue = CatalogueController.getInstance().getCurrentCatalogue();
        if (currentCatalogue == null) {
            return true;
        }
        return currentCatalogue.isCatalogueSubscription();
    }

    /**
     * A case-insensitive prefix test, so Flash_7 and FLASH_7 both count; a blank name is never a
     * flash plan.
     */
    public boolean isFlashPlan(Plan plan) {
        return StringUtils.isNotBlank(plan.getPlanName()) && plan.getPlanName().toLowerCase().startsWith("flash");
    }

    /**
     * Paid users are never trial-blocked, whatever rescheduleFlashSale set.
     */
    public boolean isTrialBlocked() {
        return !isPaidUser() && trialBlocked;
    }

    /**
     * Follows the order of isLiveSessionLocked, except that the last step in a subscription
     * catalogue looks up the subscription for this bundle, product and topic instead of the type 1
     * list. A type 2 subscription, an active subscription in another catalogue, or finding nothing
     * all give the empty string.
     */
    public String getPracticeExpertButtonSubText(int bundleId, int productId, int topicId) {

        if (getInstance().isSubscriptionCatalogue()) {

            //for subcatalogue, subscriptions of plan types 3 and 4 decide first
            ArrayList<UserPlanSubscription> subscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(3);
            if (!subscriptions.isEmpty()) {
                return subscriptions.get(0).getPracticeWithExpertButtonSubText(true);
            }
            subscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(4);
            if (!subscriptions.isEmpty()) {
                return subscriptions.get(0).getPracticeWithExpertButtonSubText(true);
            }


            ArrayList<UserPlanSubscription> trialSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(2);
            if (!trialSubscriptions.isEmpty()) {
                return "";
            }


            UserPlanSubscription userPlanSubscription = PlanSubscriptionRepository.getInstance().findSubscription(bundleId, productId, topicId, 1);
            if (userPlanSubscription != null) {
                return userPlanSubscription.getPracticeWithExpertButtonSubText(false);
            }
        } else {

            ArrayList<UserPlanSubscription> activeSubscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByStatus(bundleId, productId, topicId);
            if (!activeSubscriptions.isEmpty()) {
                //if activeSubscriptions present, no sub text is shown
                return "";
            }

            UserPlanSubscription userPlanSubscription = PlanSubscriptionRepository.getInstance().findSubscription(bundleId, productId, topicId, 1);
            if (userPlanSubscription != null) {
                return userPlanSubscription.getPracticeWithExpertButtonSubText(false);
            }
        }
        return "";
    }

    /**
     * Reads the ever-paid flag rather than the stored subscriptions.
     */
    public boolean hasActiveSubscription() {
        return UserSettings.getInstance().isPaidUserEver();
    }

    /**
     * Moves applyPlanSubscriptions off the main thread. The request code passes through
     * doInBackground to onPostExecute, which runs on the main thread and announces the finished
     * rebuild as event 108 with that code.
     */
    private class PlanFetchTask extends AsyncTask<ResPlanSubscriptions, Void, Integer> {

        int requestCode = -1;

        public PlanFetchTask(int requestCode) {
            super();
            this.requestCode = requestCode;
        }

        @Override
        protected Integer doInBackground(ResPlanSubscriptions... response) {
            // Only the first argument is used; eventNotify passes exactly one.
            applyPlanSubscriptions(response[0]);
            return requestCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            EventLogger.notifyEvent(8, 108, result);
        }

    }

}
