/*
 * Writes user activity to the Firebase Realtime Database under a production root and watches one
 * payment order for its final status. One eagerly built instance registers itself on an event
 * channel, where events 11 and 12 reload or clear the cached user key and event 209 records a
 * storyline entry. Each public method that touches the database first asks isLoggingDisabled. That
 * check needs a non-empty user key, taken from the last logged-in name in settings and sanitized,
 * and an enabling resource flag; the key then names the per-user branch. Entries are filed under a
 * day node and a seconds-resolution time node taken from the current clock.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.CurrentCatalogue;
import com.dordavia.sling.model.payment.FirebasePaymentResult;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.FirebaseAuthUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.util.Date;
import java.util.HashMap;

/**
 * Implements EventListener so the shared EventCenter can push login-related events into it. The
 * database path segments and the event and field names that callers pass back in are held as
 * static strings.
 */
public class FirebaseStorylineController implements EventListener {
    private static String TAG="FirebaseStorylineController";
    /**
     * Built when the class loads, so the constructor's listener registration runs once, before any
     * caller can use getInstance.
     */
    private static final FirebaseStorylineController INSTANCE = new FirebaseStorylineController();
    private static String botChatsPath="BOT CHATS";
    private static String storylinePath="STORY LINE";
    private static String transactionPath="TRANSACTION";
    private static String botCriticalErrorsPath="BOT_CRITICAL_ERRORS";
    private static String installReferrerPath="INSTALL REFERRER";
    public static String googlePlayEvent="GOOGLE PLAY";
    public static String loginEvent="LOGIN";
    public static String logoutEvent="LOGOUT";
    public static String botStartedEvent="BOT STARTED";
    public static String botRestartedEvent="BOT RESTARTED";
    public static String botCompletedEvent="BOT COMPLETED";
    public static String catalogueFetchedEvent="CATALOGUE FETCHED";
    public static String journeyCatalogueFetchedEvent="JOURNEY CATALOGUE FETCHED";
    public static String appliedPromoCodeEvent="APPLIED_PROMO_CODE";
    public static String appliedLanguagePromoCodeEvent="APPLIED_LANGUAGE_PROMO_CODE";
    public static String paymentAttemptEvent="PAYMENT ATTEMPT";
    public static String paymentSuccessEvent="PAYMENT SUCCESS";
    public static String paymentFailedEvent="PAYMENT FAILED";
    public static String paymentErrorEvent="PAYMENT ERROR";
    public static String helpshiftStartedEvent="HELPSHIFT STARTED";
    public static String utterLiveChatStartedEvent="UTTER LIVE CHAT STARTED";
    public static String notificationTappedEvent="NOTIFICATION TAPPED";
    public static String directLoginNumberEvent="DIRECT LOGIN NUMBER";
    public static String loginPromoCodeEvent="LOGIN PROMO CODE";
    public static String bubbleTappedEvent="BUBBLE TAPPED";
    public static String bubbleTapTranslateEvent="BUBBLE TAP TRANSLATE";
    public static String bubbleTapMeaningEvent="BUBBLE TAP MEANING";
    public static String bubbleTapSpeakEvent="BUBBLE TAP SPEAK";
    public static String translationGotItEvent="TRANSLATION GOT IT";
    public static String translationChangeEvent="TRANSLATION CHANGE";
    public static String catalogueAutoBotDownloadQueueEmptyEvent="CATALOGUE AUTO BOT DOWNLOAD QUEUE EMPTY";
    public static String methodKey="METHOD";
    public static String cnoKey="CNO";
    public static String messageKey="MESSAGE";
    public static String usersKey="USERS";
    public static String nameKey="NAME";
    public static String titleKey="TITLE";
    public static String topicKey="TOPIC";
    public static String objectKey="OBJECT";
    public static String payloadKey="PAYLOAD";
    public static String statusKey="status";
    public static String amountKey="amount";
    public static String groupIdKey="GROUP_ID";
    public static String alreadyDownloadedEvent="ALREADY_DOWNLOADED";
    public static String resumeBubbleNullEvent="RESUME_BUBBLE_NULL";
    public static String botFailedEvent="BOT_FAILED";
    public static String rootFileKey="rootFile";
    public static String resumeBubblesKey="resumeBubbles";
    public static String reasonKey="reason";
    public static String usernameKey="username";
    public static String gppGroupChangeEvent="GPP_GROUP_CHANGE";
    public static String oldGroupIdKey="OLD_GROUP_ID";
    public static String shortcutKey="SHORTCUT";
    public static String shortcutSelectedEvent="SHORTCUT_SELECTED";



    /**
     * Reassigned to the default database root at the start of each write, and to the transactions
     * database root by subscribeToTransactionStatus, so it holds only whichever reference was
     * fetched last.
     */
    private DatabaseReference firebaseDatabase;

    private static String transactionsDbUrl= "https://realtime-db.example/";
    /**
     * Sanitized form of the logged-in user name. While it is null or empty, isLoggingDisabled is
     * true and no write happens.
     */
    private String userKey;

    private FirebaseStorylineController() {
        registerEventListener();
    }

    public static FirebaseStorylineController getInstance() {
        return INSTANCE;
    }

    /**
     * Fills the key lazily from settings on the first read after it was cleared, so a key dropped
     * by event 12 comes back only if a last user name is still stored.
     */
    private String getUserKey(){
        if(StringUtils.isEmpty(userKey)) loadUserFromPrefs();

        return userKey;
    }

    private void registerEventListener(){
        if(isTrackingDisabled()) return;

        // Registers on channel 15 so that eventNotify receives the codes handled there.
        EventCenter.getInstance().getChannel(15).register(this, 1000);
    }

    // only triggers authentication; tracking itself is never disabled here
    private boolean isTrackingDisabled(){
        FirebaseAuthUtils.authenticateIfNeeded();
        return false;
    }

    private boolean isLoggingDisabled() {
        // Logging runs only when all three hold: isTrackingDisabled returns false, which it does
        // here, a user key exists after a possible reload from settings, and the
        // firebase_database_enabled boolean resource is true.
        return isTrackingDisabled() || StringUtils.isEmpty(getUserKey()) || !UtterApp.appContext.getResources().getBoolean(R.bool.firebase_database_enabled);
    }

    private void loadUserFromPrefs(){
        String userName = SettingsManager.getInstance().getString("LAST_LOGGED_USER_NAME", "");

        // A blank stored name leaves userKey unchanged, so a key that was already cached is kept
        // rather than cleared.
        if(StringUtils.isNotBlank(userName)) userKey = StringUtils.sanitizeKey(userName);
    }

    @Override
    public int eventNotify(int eventCode, Object s) {

        // Event 11 reloads the key from settings, and 12 drops it so the next read tries settings
        // again. Event 209 logs helpshiftStartedEvent with the event object as its data map; that
        // object must be a HashMap or the cast throws.
        switch (eventCode){
            case 11:
                loadUserFromPrefs();
                break;
            case 12:
                userKey = null;
                break;
            case 209:
                logStorylineEvent(helpshiftStartedEvent, (HashMap<String, Object>) s);
                break;
        }

        // The same value 2 is returned for every code, handled or not.
        return 2;
    }

    /**
     * Writes under production/BOT_CRITICAL_ERRORS/<day>/<time>/<event> and adds the user name to
     * the caller's map first, so the map passed in is modified. A null map writes nothing.
     */
    public void logEventWithData(String event, HashMap<String, Object> rootData){
        if (isLoggingDisabled())
            return;

        firebaseDatabase = FirebaseDatabase.getInstance().getReference();

        if(firebaseDatabase!=null && rootData != null){
            rootData.put(usernameKey,getUserKey());
            // Two entries for the same event within the same second share one path, so the later
            // setValue replaces the earlier one.
            firebaseDatabase.child("production").child(botCriticalErrorsPath).child(TimeUtils.formatDate("dd-MMM-yy", new Date()))
                    .child(TimeUtils.formatDate("HH:mm:ss",new Date())).child(event).setValue(rootData);
        }
    }

    /**
     * Keyed by the message id, so logging the same message again overwrites the earlier
     * original/corrected pair, which is stored as ot and ct.
     */
    public void logExpertChatWordCorrectionError(String msgId, String originalText, String correctedText) {
        if (isLoggingDisabled())
            return;

        firebaseDatabase = FirebaseDatabase.getInstance().getReference();

        if (firebaseDatabase == null)
            return;

        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("ot", originalText);
        data.put("ct", correctedText);

        firebaseDatabase.child("production").child("EXPERT_CHAT_WORD_CORRECTION_ERRORS").child(msgId).setValue(data);
    }

    public void logInstallReferrer(String key, String value){
        if(isLoggingDisabled()) return;

        firebaseDatabase = FirebaseDatabase.getInstance().getReference();

        if(firebaseDatabase==null)
            return;

        // Stored per user under INSTALL REFERRER with one child per key, so repeating a key
        // replaces its value.
        firebaseDatabase.child("production").child(usersKey).child(getUserKey()).child(installReferrerPath).child(key).setValue(value);
    }

    /**
     * The caller's date string becomes a node between the current day and time nodes. The
     * conversation is stored as the map returned by getMap.
     */
    public void logBotChat(String date, BotChatConversation botChatConversation){
        if(isLoggingDisabled()) return;

        firebaseDatabase= FirebaseDatabase.getInstance().getReference();

        if(firebaseDatabase==null)
            return;
        firebaseDatabase.child("production").child(usersKey).child(getUserKey()).child(botChatsPath).child(TimeUtils.formatDate("dd-MMM-yy", new Date()))
                .child(date)
                .child(TimeUtils.formatDate("HH:mm:ss",new Date())).setValue(botChatConversation.getMap());
    }

    /**
     * Watches production/USERS/<user>/TRANSACTION/<orderId>/PAYLOAD in the separate transactions
     * database and turns status changes into EventLogger notifications with first argument 8. The
     * outcome is written into the caller's bundle before that bundle is sent. The listener stays
     * attached until a success, a failure or a parse error arrives.
     */
    public void subscribeToTransactionStatus(final Bundle bundle){
        if(isLoggingDisabled()) return;

        Logger.log(Log.DEBUG,TAG,"subscribeToTransactionStatus started");

        final String orderId=bundle.getString("ORDER_ID");

        // Without an order id there is nothing to watch. The bundle goes back with RESULT false
        // under code 213, the same code used below for a failed payment.
        if(orderId ==null){
            bundle.putBoolean("RESULT",false);
            EventLogger.notifyEvent(8, 213,bundle);

            Logger.log(Log.DEBUG,TAG,"subscribeToTransactionStatus error : orderId was null");
            return;
        }

        // Setup failures send code 219 with an empty string. The same code is used when the
        // listener is cancelled or the payload cannot be read.
        if(StringUtils.isEmpty(transactionsDbUrl)){
            Logger.log(Log.ERROR,TAG,"TRANSACTIONS_DB_URL empty ");
            EventLogger.notifyEvent(8, 219,"");
            return;
        }

        firebaseDatabase = FirebaseDatabase.getInstance(transactionsDbUrl).getReference();

        if(firebaseDatabase==null){
            Logger.log(Log.ERROR,TAG,"firebase database null");
            EventLogger.notifyEvent(8, 219,"");
            return;
        }

        final DatabaseReference transactionStatusRef=firebaseDatabase.child("production").child(usersKey)
                .child(getUserKey()).child(transactionPath).child(orderId).child(payloadKey);

        transactionStatusRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation sends only 219, never the success or failure codes.
                EventLogger.notifyEvent(8, 219,"");
                Logger.log(Log.INFO,TAG,"subscribeToTransactionStatus "+databaseError.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Skips empty snapshots, such as the first callback before a payload exists, and
                // any snapshot not keyed PAYLOAD; the key comparison ignores case.
                if(dataSnapshot.getValue()==null || !dataSnapshot.getKey().equalsIgnoreCase(payloadKey)) return;

                // Code 207 is sent for every non-empty payload, before its status is known.
                EventLogger.notifyEvent(8,207,null);
                try {
                    HashMap<String, Object> obj = (HashMap<String, Object>) dataSnapshot.getValue();

                    // The payload must hold status as a Long and a non-null amount; a missing or
                    // differently typed value throws and falls into the catch below. Status is
                    // compared with PaymentStatus ordinals, so the stored numbers depend on that
                    // enum's order. Example: status equal to SUCCESS's ordinal and amount 499 sets
                    // RESULT true and AMOUNT "499".
                    FirebasePaymentResult firebasePaymentResult=new FirebasePaymentResult(((Long) obj.get(statusKey)).intValue(),obj.get(amountKey).toString());

                    int status=firebasePaymentResult.getStatus();

                    if(status==PaymentController.PaymentStatus.SUCCESS.ordinal()){
                        bundle.putBoolean("RESULT",true);

                        if(StringUtils.isNotBlank(firebasePaymentResult.getAmount()))
                            bundle.putString("AMOUNT",firebasePaymentResult.getAmount());

                        Logger.log(Log.DEBUG,TAG,"subscribeToTransactionStatus Success");

                        EventLogger.notifyEvent(8, 212,bundle);
                        // Removing the listener after a final status stops later writes to the
                        // same payload from sending notifications again.
                        transactionStatusRef.removeEventListener(this);
                    }else if(status==PaymentController.PaymentStatus.FAILED.ordinal()){
                        bundle.putBoolean("RESULT",false);

                        Logger.log(Log.DEBUG,TAG,"subscribeToTransactionStatus PaymentStatus Failed");

                        EventLogger.notifyEvent(8, 213,bundle);
                        transactionStatusRef.removeEventListener(this);
                    }else{
                        // Any other status keeps the listener attached for the next change.
                        Logger.log(Log.DEBUG,TAG,"subscribeToTransactionStatus : received status : "+status+" | waiting for next event");
                    }
                } catch (Exception e) {
                    Logger.log(Log.ERROR,TAG,"Error in transaction status : "+e.getMessage());
                    // A payload that cannot be read is treated as final.
                    EventLogger.notifyEvent(8, 219,"");

                    //removal of listener
                    transactionStatusRef.removeEventListener(this);
                }
            }
        });

    }


    /**
     * Sets the user key straight from userId, so the login entry is filed under that user even if
     * settings do not hold the name yet. CNO and METHOD are added only when not blank; with
     * neither, the entry is written as the bare event name.
     */
    public void logLogin(String userId, String cno , String method){
        userKey= StringUtils.sanitizeKey(userId);

        HashMap<String,Object> rootData=new HashMap<>();

        if(StringUtils.isNotBlank(cno)) rootData.put(cnoKey,cno);
        if(StringUtils.isNotBlank(method)) rootData.put(methodKey,method);

        logStorylineEvent(loginEvent,rootData);

        // A group id from a deep link adds a second entry, LOGIN PROMO CODE, with the id under
        // OBJECT, stored under its own key child.
        String groupId = LoginController.getInstance().getGroupIdFromDeepLink();

        if(StringUtils.isNotBlank(groupId)){
            HashMap<String,Object> promoData=new HashMap<>();
            promoData.put(objectKey,groupId);
            logStorylineEvent(loginPromoCodeEvent,promoData);
        }
    }

    /**
     * With data, the map goes under .../<day>/<time>/<key>; with a null or empty map, the event
     * name itself becomes the value of the time node. For example, two events with data in the
     * same second are stored as two children of one time node.
     */
    public void logStorylineEvent(String key,HashMap<String, Object> rootData){
        if(isLoggingDisabled())
            return;
        firebaseDatabase= FirebaseDatabase.getInstance().getReference();

        if(firebaseDatabase==null)
            return;

        if(rootData==null || rootData.isEmpty())
            firebaseDatabase.child("production").child(usersKey).child(getUserKey()).child(storylinePath).child(TimeUtils.formatDate("dd-MMM-yy", new Date()))
                    .child(TimeUtils.formatDate("HH:mm:ss",new Date())).setValue(key);
        else firebaseDatabase.child("production").child(usersKey).child(getUserKey()).child(storylinePath)
                .child(TimeUtils.formatDate("dd-MMM-yy", new Date())).child(TimeUtils.formatDate("HH:mm:ss",new Date())).child(key).setValue(rootData);

    }

    /**
     * Profile, catalogue, login and subscription details are gathered only when a current user
     * exists. Topic and arrival source are always included, the arrival source being added after
     * analytics tracking. The Facebook and Google ids both come from getLoginId, picked by which
     * login method is active.
     */
    public void logLiveChatStarted(Context context, String topic, String arrived_from) {
        HashMap<String, Object> event_prop = new HashMap<>();

        event_prop.put("Topic", topic);

        UtterUser utterUser = UserSessionManager.getInstance().getCurrentUser();

        if (utterUser != null) {
            final String userFullName = utterUser.getFullName();
            if (StringUtils.isNotBlank(userFullName)) {
                event_prop.put("User Full Name", userFullName);
            }

            final String currentDisplayName = UserSessionManager.getInstance().getCurrentDisplayName();
            if (StringUtils.isNotBlank(currentDisplayName)) {
                event_prop.put("User Display Name", currentDisplayName);
            }

            final String contactNo = utterUser.getContactNo();
            if (StringUtils.isNotBlank(contactNo)) {
                event_prop.put("Phone number", contactNo);
            }

            final CurrentCatalogue currentCatalogue = CatalogueController.getInstance().getCurrentCatalogue();
            if (currentCatalogue != null) {
                // Stored as the id and the name joined by " - ".
                event_prop.put("Catalogue info", currentCatalogue.getCatalogueId() + " - " + currentCatalogue.getCatalogueName());
            }

            if (LoginController.getInstance().isLoginMethod("facebook_login")) {
                final String facebookLoginId = LoginController.getInstance().getLoginId();
                event_prop.put("Facebook id", facebookLoginId);
            }

            if (LoginController.getInstance().isLoginMethod("google_login")) {
                final String googleLoginId = LoginController.getInstance().getLoginId();
                event_prop.put("Google id", googleLoginId);
            }

            // Set to paid when a store subscription exists, free otherwise.
            event_prop.put("Subscription Type",SubscriptionController.getInstance().hasStoreSubscription() ? "paid_subscription" : "free_subscription");
        }

        AnalyticsHelper.trackLiveChatUser(context);
        event_prop.put("Arriving from",arrived_from);
        logStorylineEvent(utterLiveChatStartedEvent,event_prop);
    }
}
