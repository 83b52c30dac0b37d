/*
 * Sends app analytics to Firebase Analytics and, when the facebook_enabled resource is true, to
 * Facebook app events; login, sign-up and purchase also go to Branch. Most static track methods
 * build a Bundle, often stamped with the current user name and catalogue id, and log it to each
 * service under one event name. The singleton instance passes every AnalyticsTracker call to its
 * tracker list and listens on two EventCenter channels, turning catalogue and subscription
 * notifications into user properties. Both static fields are set at class load and read
 * UtterApp.appContext, so that context must exist before this class is first touched.
 */
package com.dordavia.sling.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.PlanSubscriptionRepository;
import com.dordavia.sling.database.UserBotScriptManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.Plan;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;
import io.branch.referral.Branch;
import io.branch.referral.util.CommerceEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONObject;

public class AnalyticsHelper implements AnalyticsTracker, EventListener {
    /**
     * The AnalyticsTracker overrides below loop over this list. It is filled once in initTrackers
     * with a single GoogleAnalyticsTracker.
     */
    ArrayList<AnalyticsTracker> trackers = new ArrayList<>();

    /**
     * Read once from resources when the class loads. Static fields initialize in textual order, so
     * this is set before instance is built. It gates every Facebook call in this class.
     */
    private static final boolean FACEBOOK_ENABLED = UtterApp.appContext.getResources().getBoolean(R.bool.facebook_enabled);
    /**
     * Eager singleton: loading the class builds the trackers and registers this object with
     * EventCenter.
     */
    private static final AnalyticsHelper instance = new AnalyticsHelper();

    private AnalyticsHelper() {
        initTrackers();
        registerCallbacks();
    }

    private void initTrackers() {
        trackers.add(new GoogleAnalyticsTracker());
    }

    public static AnalyticsHelper getInstance() {
        return instance;
    }

    private void registerCallbacks() {
        // Both channels deliver to eventNotify below, which tells the events apart by id alone.
        // The second argument is passed as given.
        EventCenter.getInstance().getChannel(3).register(this, 1000);
        EventCenter.getInstance().getChannel(8).register(this, 500);
    }

    /**
     * Maps a day count to an event name. Counts 1 to 6 give day events, and multiples of 7 up to
     * 84 give week events; for example, 21 gives app_usage_week_3. Any other count, such as 10,
     * keeps the default app_usage_day_1 and is logged with an empty bundle that carries no user or
     * catalogue fields.
     */
    public static void trackAppUsageDays(Context context, int daysCount) {
        String daysEvent = "app_usage_day_1";
        Bundle bundle = new Bundle();
        switch (daysCount) {
            case 1:
                daysEvent = "app_usage_day_1";
                break;
            case 2:
                daysEvent = "app_usage_day_2";
                break;
            case 3:
                daysEvent = "app_usage_day_3";
                break;
            case 4:
                daysEvent = "app_usage_day_4";
                break;
            case 5:
                daysEvent = "app_usage_day_5";
                break;
            case 6:
                daysEvent = "app_usage_day_6";
                break;
            case 7:
                daysEvent = "app_usage_week_1";
                break;
            case 14:
                daysEvent = "app_usage_week_2";
                break;
            case 21:
                daysEvent = "app_usage_week_3";
                break;
            case 28:
                daysEvent = "app_usage_week_4";
                break;
            case 35:
                daysEvent = "app_usage_week_5";
                break;
            case 42:
                daysEvent = "app_usage_week_6";
                break;
            case 49:
                daysEvent = "app_usage_week_7";
                break;
            case 56:
                daysEvent = "app_usage_week_8";
                break;
            case 63:
                daysEvent = "app_usage_week_9";
                break;
            case 70:
                daysEvent = "app_usage_week_10";
                break;
            case 77:
                daysEvent = "app_usage_week_11";
                break;
            case 84:
                daysEvent = "app_usage_week_12";
                break;
        }
        Logger.log(Log.DEBUG, "AnalyticsHelper", "Sending app usage days activity count event : " + daysEvent + "(" + daysCount + ")");
        if (FACEBOOK_ENABLED) AppEventsLogger.newLogger(context).logEvent(daysEvent, bundle);
        FirebaseAnalytics.getInstance(context).logEvent(daysEvent, bundle);
    }

    /**
     * Stamps the user name into the caller's bundle in place, or into a new bundle when null. The
     * catalogue id is added only when a catalogue is selected (id not -1), and is stored as a
     * string. The bundle then goes to Facebook when enabled, and always to Firebase.
     */
    public static void logEvent(Context context, String eventName, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString("utter_user_id", UserSessionManager.getInstance().getUserName());
        int catalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
        if (catalogueId != -1) {
            bundle.putString("catalogue_id", catalogueId + "");
        }

        if (FACEBOOK_ENABLED) AppEventsLogger.newLogger(context).logEvent(eventName, bundle);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }


    /**
     * Logs only at 3, 4 or 5 completed scripts; for example, 4 gives bots_completed_4, while 2 or
     * 6 leave eventName null and send nothing. A milestone is therefore recorded only if this runs
     * while the count equals it.
     */
    public static void trackBotsCompleted(Context context) {
        int completedBots = UserBotScriptManager.getInstance().countCompletedScripts(UserSessionManager.getInstance().getUserName());
        String eventName = null;
        if (completedBots >= 3) {
            if (completedBots == 3) {
                eventName = "bots_completed_3";
            } else if (completedBots == 4) {
                eventName = "bots_completed_4";
            } else if (completedBots == 5) {
                eventName = "bots_completed_5";
            }
            if (StringUtils.isNotBlank(eventName)) {
                Bundle bundle = new Bundle();
                int catalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
                if (catalogueId != -1)
                    bundle.putString("catalogue_id", catalogueId + "");
                bundle.putBoolean("is_premium_user", SubscriptionController.getInstance().isPremium());
                if (FACEBOOK_ENABLED) AppEventsLogger.newLogger(context).logEvent(eventName, bundle);
                FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
            }
        }
    }

    /**
     * Unlike logEvent, this writes catalogue_id even when no catalogue is selected, as the string
     * "-1".
     */
    public static void trackExpertChatEnded(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("utter_user_id", UserSessionManager.getInstance().getUserName());
        bundle.putString("catalogue_id", String.valueOf(CatalogueController.getInstance().getCurrentCatalogueId()));
        if (FACEBOOK_ENABLED) AppEventsLogger.newLogger(context).logEvent("expert_chat_ended", bundle);
        FirebaseAnalytics.getInstance(context).logEvent("expert_chat_ended", bundle);
    }


    /**
     * Same fields as trackExpertChatEnded, including a "-1" catalogue id when none is selected.
     */
    public static void trackExpertChatStarted(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("utter_user_id", UserSessionManager.getInstance().getUserName());
        bundle.putString("catalogue_id", String.valueOf(CatalogueController.getInstance().getCurrentCatalogueId()));
        if (FACEBOOK_ENABLED) AppEventsLogger.newLogger(context).logEvent("expert_chat_started", bundle);
        FirebaseAnalytics.getInstance(context).logEvent("expert_chat_started", bundle);
    }

    /**
     * Copies extras into a separate bundle for Facebook and another for Firebase, so each can add
     * its own method key without changing the caller's bundle. Branch receives extras converted to
     * JSON, without the account platform.
     */
    public static void trackLogin(Context context, String accountPlatform, Bundle extras) {
        if (FACEBOOK_ENABLED) {
            Bundle fbExtras = new Bundle(extras);
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            fbExtras.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, accountPlatform);
            logger.logEvent("login", fbExtras);
        }

        Bundle firebaseExtras = new Bundle(extras);
        firebaseExtras.putString(FirebaseAnalytics.Param.METHOD, accountPlatform);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.LOGIN, firebaseExtras);

        JSONObject branchObject = JsonUtils.bundleToJson(extras);
        Branch.getInstance().userCompletedAction("login", branchObject);
    }

    /**
     * arriving_from is added only for a non-blank fromScreen; catalogue_id is always written, -1
     * included.
     */
    public static void trackPaymentScreenVisited(Context context, String fromScreen) {
        Bundle bundle = new Bundle();
        bundle.putString("utter_user_id", UserSessionManager.getInstance().getUserName());
        bundle.putString("catalogue_id", String.valueOf(CatalogueController.getInstance().getCurrentCatalogueId()));
        if (StringUtils.isNotBlank(fromScreen)) {
            bundle.putString("arriving_from", fromScreen);
        }
        if (FACEBOOK_ENABLED) AppEventsLogger.newLogger(context).logEvent("payment_screen_visited", bundle);
        FirebaseAnalytics.getInstance(context).logEvent("payment_screen_visited", bundle);
    }

    /**
     * Maps plan type 3, 2 and 4 to event names. Any other type, for example 1, leaves event null
     * and returns before logging. The catalogue id comes from the caller, and -1 leaves it out of
     * the bundle.
     */
    public static void trackPlanPurchased(Context context, int planType, int catalogueId, int planId) {
        String event = null;
        switch (planType) {
            case 3:
                event = "expert_chat_plan_purchased";
                break;
            case 2:
                event = "bot_expert_plan_purchased";
                break;
            case 4:
                event = "bot_plan_purchased";
                break;
        }

        if (StringUtils.isBlank(event)) return;

        Bundle bundle = new Bundle();
        bundle.putString("utter_user_id", UserSessionManager.getInstance().getUserName());
        if (catalogueId != -1) {
            bundle.putString("catalogue_id", String.valueOf(catalogueId));
        }
        bundle.putString("plan_id", String.valueOf(planId));
        if (FACEBOOK_ENABLED) AppEventsLogger.newLogger(context).logEvent(event, bundle);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    /**
     * Writes catalogue_id, and plan_id when planId is not -1, into the caller's bundle in place.
     * purchasePrice, currency and bundle must be non-null, because all three are dereferenced.
     */
    public static void trackPurchase(Context context, int planId, BigDecimal purchasePrice, Currency currency, Bundle bundle) {


        int catalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
        bundle.putString("catalogue_id", String.valueOf(catalogueId));

        if (planId != -1) {
            bundle.putString("plan_id", String.valueOf(planId));
        }
        if (FACEBOOK_ENABLED) {
            // Facebook gets a copy of the stamped bundle, leaving the caller's bundle as it is for
            // the Branch JSON below.
            Bundle fbBundle = new Bundle(bundle);
            AppEventsLogger.newLogger(context).logPurchase(purchasePrice, currency, fbBundle);
        }

        Bundle firebaseBundle = new Bundle(bundle);
        firebaseBundle.putString(FirebaseAnalytics.Param.CURRENCY, currency.getCurrencyCode());
        firebaseBundle.putDouble(FirebaseAnalytics.Param.QUANTITY, 1);
        firebaseBundle.putDouble(FirebaseAnalytics.Param.VALUE, purchasePrice.doubleValue());

// Send the event
        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Payments", "ACTION_PAYMENT_RESULT_RECEIVED", UtterApp.appContext.getString(R.string.anl_purchase_successful)).build());

        // Branch gets the price as a double revenue, plus the stamped bundle converted to JSON
        // with catalogue and, when set, plan ids.
        CommerceEvent branchEvent = new CommerceEvent();
        branchEvent.setRevenue(purchasePrice.doubleValue());
        JSONObject branchObject = JsonUtils.bundleToJson(bundle);
        Branch.getInstance().sendCommerceEvent(branchEvent, branchObject, null);


        // For a plan id other than -1 that SubscriptionController knows, this also fires the
        // plan-type event with the catalogue id read above. A -1 catalogue id is omitted there. An
        // unknown plan returns null and sends no plan event.
        if (planId != -1) {
            Plan plan = SubscriptionController.getInstance().getPlan(planId);
            if (plan != null) {
                trackPlanPurchased(context, plan.getPlanTypeId(), catalogueId, planId);
            }
        }
    }

    /**
     * Same three-way split as trackLogin, using each service's completed-registration or sign-up
     * event name.
     */
    public static void trackSignUp(Context context, String accountPlatform, Bundle extras) {
        if (FACEBOOK_ENABLED) {
            Bundle fbExtras = new Bundle(extras);
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            fbExtras.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, accountPlatform);
            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, fbExtras);
        }

        Bundle firebaseExtras = new Bundle(extras);
        firebaseExtras.putString(FirebaseAnalytics.Param.METHOD, accountPlatform);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SIGN_UP, firebaseExtras);

        JSONObject branchObject = JsonUtils.bundleToJson(extras);
        Branch.getInstance().userCompletedAction("sign_up", branchObject);
    }

    /**
     * The caller chooses the event name. The bundle carries the message id and the catalogue id,
     * with -1 included.
     */
    public static void trackExpertChatMessage(Context context, String msgID, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("utter_user_id", UserSessionManager.getInstance().getUserName());
        bundle.putString("ec_msg_id", msgID);
        bundle.putString("catalogue_id", String.valueOf(CatalogueController.getInstance().getCurrentCatalogueId()));

        if (FACEBOOK_ENABLED) AppEventsLogger.newLogger(context).logEvent(eventName, bundle);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    /**
     * Firebase records the id as a user property rather than an event. Facebook, when enabled,
     * gets an event named catalogue_id whose bundle holds the id as an int.
     */
    public static void trackCatalogue(Context context, int catalogueId) {
        if (FACEBOOK_ENABLED) {
            Bundle bundle = new Bundle();
            bundle.putInt("catalogue_id", catalogueId);
            AppEventsLogger.newLogger(context).logEvent("catalogue_id", bundle);
        }
        FirebaseAnalytics.getInstance(context).setUserProperty("catalogue_id", String.valueOf(catalogueId));
    }

    /**
     * Counts started and completed scripts for the current user. Facebook receives both in one
     * bots_count event, and Firebase receives them as two user properties in string form.
     */
    public static void trackBotsCount(Context context) {
        int botsAttempted = UserBotScriptManager.getInstance().countStartedScripts(UserSessionManager.getInstance().getUserName());
        int botsCompleted = UserBotScriptManager.getInstance().countCompletedScripts(UserSessionManager.getInstance().getUserName());
        if (FACEBOOK_ENABLED) {
            Bundle bundle = new Bundle();
            bundle.putInt("bots_attempted", botsAttempted);
            bundle.putInt("bots_completed", botsCompleted);
            AppEventsLogger.newLogger(context).logEvent("bots_count", bundle);
        }

        FirebaseAnalytics.getInstance(context).setUserProperty("bots_attempted", String.valueOf(botsAttempted));
        FirebaseAnalytics.getInstance(context).setUserProperty("bots_completed", String.valueOf(botsCompleted));
    }

    public static void trackLiveChatUser(Context context) {
        if (FACEBOOK_ENABLED) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("live_chat_user", true);
            AppEventsLogger.newLogger(context).logEvent("live_chat_user", bundle);
        }

        FirebaseAnalytics.getInstance(context).setUserProperty("live_chat_user", String.valueOf(true));
    }

    /**
     * type goes to Firebase as given; eventNotify passes one of four subs_type_ values.
     */
    public static void trackSubscriptionType(Context context, String type) {
        if (FACEBOOK_ENABLED) {
            Bundle bundle = new Bundle();
            bundle.putString("subs_type", type);
            AppEventsLogger.newLogger(context).logEvent("subs_type", bundle);
        }
        FirebaseAnalytics.getInstance(context).setUserProperty("subs_type", type);
    }

    /**
     * A blank userName clears identity. The Facebook id is cleared, the Firebase user id and
     * property are set to null, and Crashlytics gets an empty id and a "-" key. Branch is called
     * only for a non-blank name.
     */
    public static void setUserProfile(Context context, String userName) {

        if (FACEBOOK_ENABLED) {
            if (StringUtils.isNotBlank(userName)) {
                AppEventsLogger.setUserID(userName);
            } else {
                AppEventsLogger.clearUserID();
            }
        }

        com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        if (StringUtils.isNotBlank(userName)) {
            FirebaseAnalytics.getInstance(context).setUserProperty("utter_user_id", userName);
            FirebaseAnalytics.getInstance(context).setUserId(userName);
            crashlytics.setUserId(userName);
            crashlytics.setCustomKey("utter_user_id", userName);
        } else {
            FirebaseAnalytics.getInstance(context).setUserProperty("utter_user_id", null);
            FirebaseAnalytics.getInstance(context).setUserId(null);
            crashlytics.setUserId("");
            crashlytics.setCustomKey("utter_user_id", "-");
        }
        if (StringUtils.isNotBlank(userName)) {
            Branch.getInstance().setIdentity(userName);
        }
    }

    /**
     * Forwards to every tracker, then sets Firebase's current screen. The event's screen name
     * becomes the screen, and screenName becomes the class override. event must be non-null,
     * because its getScreenName is called outside any try.
     */
    @Override
    public void trackScreen(Activity activity, String screenName, AnalyticsEvent event) {
        if (trackers != null && !trackers.isEmpty()) {
            for (int i = 0, l = trackers.size(); i < l; i++) {
                trackers.get(i).trackScreen(activity, screenName, event);
            }
        }

        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, event.getScreenName(), screenName);
    }


    @Override
    public void setUserId(String username) {
        if (trackers != null && !trackers.isEmpty()) {
            for (int i = 0, l = trackers.size(); i < l; i++) {
                trackers.get(i).setUserId(username);
            }
        }
    }

    @Override
    public void restartSession() {
        if (trackers != null && !trackers.isEmpty()) {
            for (int i = 0, l = trackers.size(); i < l; i++) {
                trackers.get(i).restartSession();
            }
        }
    }

    /**
     * Reaches only the tracker list, not Firebase or Facebook.
     */
    @Override
    public void sendEvent(AnalyticsEvent event) {
        if (trackers != null && !trackers.isEmpty()) {
            for (int i = 0, l = trackers.size(); i < l; i++) {
                trackers.get(i).sendEvent(event);
            }
        }
    }

    @Override
    public void stopScreen(Activity activity, String screenName) {
        if (trackers != null && !trackers.isEmpty()) {
            for (int i = 0, l = trackers.size(); i < l; i++) {
                trackers.get(i).stopScreen(activity, screenName);
            }
        }

        // Firebase gets a null screen name, with screenName as the class override.
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, null, screenName);
    }

    @Override
    public int eventNotify(int eventID, Object object) {
        switch (eventID) {
            case 153:
                if (object != null) {
                    // The payload is cast to Integer, so a non-Integer object throws
                    // ClassCastException; a null payload is skipped.
                    Integer catalogueID = (Integer) object;
                    trackCatalogue(UtterApp.appContext, catalogueID);
                }
                break;
            case 108:
                // Checks plan types in the order 2, 3, 4, 1 and reports only the first that has
                // subscriptions. For example, a user with types 1 and 4 is reported as
                // subs_type_paid_bot. A user with none of the four sends nothing.
                if (!PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(2).isEmpty()) {
                    trackSubscriptionType(UtterApp.appContext, "subs_type_paid");
                } else if (!PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(3).isEmpty()) {
                    trackSubscriptionType(UtterApp.appContext, "subs_type_paid_live");
                } else if (!PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(4).isEmpty()) {
                    trackSubscriptionType(UtterApp.appContext, "subs_type_paid_bot");
                } else if (!PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(1).isEmpty()) {
                    trackSubscriptionType(UtterApp.appContext, "subs_type_free");
                }
                break;
            default:
                // event not handled here
                return 3;
        }

        return 2;
    }

    public void trackAbuseDialogShown(Context context) {
        // Passes a null bundle, so no user or catalogue fields are attached.
        if (FACEBOOK_ENABLED) AppEventsLogger.newLogger(context).logEvent("abuse_mgmt_dlg_shown", null);
        FirebaseAnalytics.getInstance(context).logEvent("abuse_mgmt_dlg_shown", null);
    }

    /**
     * Stamps only the user name, without the catalogue id.
     */
    public void trackEvent(Context context, String event) {
        Bundle bundle = new Bundle();
        bundle.putString("utter_user_id", UserSessionManager.getInstance().getUserName());
        if (FACEBOOK_ENABLED) AppEventsLogger.newLogger(context).logEvent(event, bundle);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }
}
