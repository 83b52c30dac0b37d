/*
 * Connects the app to two Firebase projects, a live one and an archive one, and reaches each
 * through both a Realtime Database reference and a Firestore instance, all held by one shared
 * instance. startListening must run first: it builds each FirebaseApp from the server
 * configuration, stores its references and signs in anonymously. Until then, many public methods
 * only ask AppConfigurationController to attach its live chat listener and then return. Realtime
 * Database nodes under learner/<id> hold pointers to chat ids, and the chats themselves are read
 * from the privateChats or publicChats Firestore collections. Results are posted through
 * EventLogger.notifyEvent or stored in LiveChatController and PublicVideoChatController, and
 * events arriving on channel 18 push premium changes into the active private chat.
 */
package com.dordavia.sling.api;

import android.util.Log;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.controller.UserSettings;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.LiveChatServerConfiguration;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.livechat.ClosedChat;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.ui.EventLogger;
import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveChatCommunicationController implements EventListener {

    /**
     * Created eagerly when the class is initialized, so the constructor's registration on event
     * channel 18 happens exactly once.
     */
    private static final LiveChatCommunicationController instance = new LiveChatCommunicationController();
    /**
     * Root references of the live and archive Realtime Databases; they stay null until initLive or
     * initArchive gets a new FirebaseApp, and a null liveDatabase is what many methods check
     * before doing any work.
     */
    private DatabaseReference liveDatabase;
    private DatabaseReference archiveDatabase;
    /**
     * Firestore instances of the same two apps; isInitialized requires these and both database
     * references to be set.
     */
    private FirebaseFirestore liveFirestore;
    private FirebaseFirestore archiveFirestore;
    /**
     * Kept so that listenForActiveChat attaches its listener only once and
     * removeActiveChatListener can detach that same object.
     */
    private ValueEventListener activeChatListener;
    /**
     * Snapshot registrations for the current private and public chat documents; listenPrivateChat
     * and listenPublicChat remove an existing registration before they store a new one.
     */
    private ListenerRegistration privateChatListener;
    private ListenerRegistration publicChatListener;

    private LiveChatCommunicationController() { registerEventListener(); }

    /**
     * Signs in anonymously on the given app; both callbacks write the success flag to the same
     * IS_FIREBASE_AUTHORISED setting, so whichever sign-in completes last decides the stored
     * value, and only a live sign-in also posts event 273.
     */
    private void authenticate(FirebaseApp app, boolean isLive){
        OnCompleteListener<AuthResult> liveLoginCompleteListener = new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                SettingsManager.getInstance().putBoolean("IS_FIREBASE_AUTHORISED", task.isSuccessful());
                EventLogger.notifyEvent(3, 273, null);
            }
        };

        OnCompleteListener<AuthResult> archiveLoginCompleteListener = new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                SettingsManager.getInstance().putBoolean("IS_FIREBASE_AUTHORISED", task.isSuccessful());
            }
        };

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance(app);
        Task<AuthResult> authResultTask = firebaseAuth.signInAnonymously();
        authResultTask.addOnCompleteListener(isLive ? liveLoginCompleteListener : archiveLoginCompleteListener);
    }

    /**
     * Returns a new FirebaseApp for the live or archive section of the server configuration, or
     * null when there is no configuration, the requested section is missing, or an app for that
     * project already exists.
     */
    public static FirebaseApp createFirebaseApp(boolean live) {

        FirebaseApp app = null;
        LiveChatServerConfigurations liveChatConfiguration = AppConfigurationController.getInstance().getLiveChatConfiguration();
        if (liveChatConfiguration != null){
            LiveChatServerConfiguration liveChatServerConfiguration;
            if (live)
                liveChatServerConfiguration = liveChatConfiguration.getLive();
            else
                liveChatServerConfiguration = liveChatConfiguration.getArchive();

            if (liveChatServerConfiguration != null) {
                //check if already exists
                List<FirebaseApp> apps = FirebaseApp.getApps(UtterApp.appContext);
                // Apps are registered under their project id, so a match means this side was
                // created before; returning null makes initLive or initArchive leave their fields
                // as they already are.
                for (FirebaseApp oldApp : apps){
                    if (oldApp.getName().equals(liveChatServerConfiguration.getProjectId()))
                        return null;
                }

                FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
                builder.setApiKey(liveChatServerConfiguration.getApiKey());
                builder.setApplicationId(liveChatServerConfiguration.getAppId());
                builder.setDatabaseUrl(liveChatServerConfiguration.getDbUrl());
                builder.setProjectId(liveChatServerConfiguration.getProjectId());

                FirebaseOptions options = builder.build();
                // The app name is the project id, which is exactly what the loop above compares
                // against on later calls.
                app = FirebaseApp.initializeApp(UtterApp.appContext, options, options.getProjectId());

                // Init Database
                FirebaseDatabase db = FirebaseDatabase.getInstance(app);
                // Realtime Database persistence must be switched on before the instance is used in
                // any other way, so it runs right after creation and before initLive or
                // initArchive call getReference.
                db.setPersistenceEnabled(true);
            }
        }
        return app;
    }

    public static LiveChatCommunicationController getInstance(){
        return instance;
    }

    /**
     * Reads privateChats/<chatId> once from the live or archive Firestore; a found chat goes out
     * as event 19/238, a missing live chat clears the pointer and posts 238 with null, a missing
     * archive chat posts 239, and a failed read posts 239 with the exception message.
     */
    private void loadPrivateChat(final boolean isLive, final String chatId){
        FirebaseFirestore service = isLive ? liveFirestore : archiveFirestore;
        service.collection("privateChats").document(chatId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()){
                    // toObject returns null when the document does not exist, and that null is
                    // what selects the not-found branch below.
                    LiveChat liveChat = task.getResult().toObject(LiveChat.class);

                    if (liveChat != null){
                        // The requested chatId is copied onto the object so that receivers of
                        // event 238 can identify the chat.
                        liveChat.setId(chatId);
                        EventLogger.notifyEvent(19, 238, liveChat);
                        Logger.log(Log.INFO, "LiveChatCommunicationController", "Got chat : " + chatId);
                    } else {
                        if (isLive){
                            Logger.log(Log.INFO, "LiveChatCommunicationController", "Chat not found go for a new one.");
                            // A live pointer to a missing document is stale, so it is deleted;
                            // this write also fires the activePrivateChat listener from
                            // listenForActiveChat if one is attached.
                            liveDatabase.child("learner").child(UserSessionManager.getInstance().getUserName()).child("activePrivateChat").setValue(null);
                            EventLogger.notifyEvent(19, 238, null);
                        }else{
                            EventLogger.notifyEvent(19, 239, null);
                        }
                    }
                } else {
                    EventLogger.notifyEvent(19, 239, task.getException().getMessage());
                }
            }
        });
    }

    /**
     * When createFirebaseApp returns null, the archive fields and sign-in state are left
     * untouched.
     */
    private void initArchive(){
        FirebaseApp app = createFirebaseApp(false);
        if (app != null){
            archiveDatabase = FirebaseDatabase.getInstance(app).getReference();
            archiveFirestore = FirebaseFirestore.getInstance(app);
            authenticate(app, false);
        }
    }

    /**
     * Same steps as initArchive for the live project; fields are set synchronously, while the
     * sign-in finishes later.
     */
    private void initLive(){
        FirebaseApp app = createFirebaseApp(true);
        if (app != null){
            liveDatabase = FirebaseDatabase.getInstance(app).getReference();
            liveFirestore = FirebaseFirestore.getInstance(app);
            authenticate(app, true);
        }
    }


    ////////////////////////////////////////////// Event Listener ///////////////////////////////////////////////
    @Override
    public int eventNotify(int eventType, Object data) {
        // Only event types 229 and 230 are handled, mapping to premium true and false; any other
        // type is ignored, and 3 is returned in every case.
        switch (eventType){
            case 229:
                updatePremiumStatus(true);
                break;
            case 230:
                updatePremiumStatus(false);
                break;
        }
        return 3;
    }

    private void registerEventListener(){
        EventCenter.getInstance().getChannel(18).register(this, 1000);
    }

    //////////////////////////////////////////// db Public Method //////////////////////////////////////////////
    public void updatePremiumStatus(final boolean hasPrivateChat){
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().attachLiveChatListener();
            return;
        }
        liveDatabase.child("learner").child(UserSessionManager.getInstance().getUserName()).child("activePrivateChat")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.exists()) {
                            String liveChatId = (String) dataSnapshot.getValue();
                            // Firestore update, unlike set, does not create the document, so this
                            // only changes a chat document that already exists.
                            liveFirestore.collection("privateChats").document(liveChatId).update("premium", hasPrivateChat);
                        }
                    }
                });
    }

    /**
     * Needs all four connections; otherwise it posts event 19/289, requests the configuration
     * listener and writes nothing.
     */
    public void setActiveLearner(String publicChatId, String learnerId, boolean isActive){
        if (!isInitialized()){
            EventLogger.notifyEvent(19, 289, null);
            AppConfigurationController.getInstance().attachLiveChatListener();
            return;
        }
        Map<String, Object> activeLearner = new HashMap<>();
        activeLearner.put(learnerId, isActive);
        new HashMap<>().put("activeLearnerIds", activeLearner);
        // updateChildren touches only the given key, so other learners' flags stay; for example,
        // learner "a" with isActive false sets activeLearnerIds/a to false and keeps
        // activeLearnerIds/b.
        liveDatabase.child("publicChatsMetaData").child(publicChatId).child("activeLearnerIds").updateChildren(activeLearner);
    }

    /**
     * Attaches a persistent listener on learner/<id>/activePrivateChat that mirrors the pointer's
     * existence into LiveChatController; it returns silently when there is no user name or no live
     * database.
     */
    public void listenForActiveChat(){
        String learnerId = UserSessionManager.getInstance().getUserName();
        if (StringUtils.isEmpty(learnerId))
            return;

        if (liveDatabase != null) {
            // The null check keeps repeated calls from stacking several listeners on the same
            // node.
            if (activeChatListener == null) {
                activeChatListener = new ValueEventListener() {

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled listener is treated as having no active chat.
                        LiveChatController.getInstance().setLiveChatActive(false);
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A deleted or never-written pointer gives a snapshot that does not exist,
                        // which counts as inactive.
                        boolean isActive = dataSnapshot != null && dataSnapshot.exists();
                        LiveChatController.getInstance().setLiveChatActive(isActive);
                        // When no chat is active, history availability is rechecked, unless
                        // history is already available, and the ntu flag is consumed.
                        if (!isActive){
                            //check history
                            if (!LiveChatController.getInstance().isLiveChatHistoryAvailable())
                                setHistoryAvailable(UserSessionManager.getInstance().getUserName());

                            //update NTU Session
                            liveDatabase.child("learner").child(learnerId).child("ntu")
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }

                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot != null && dataSnapshot.exists()) {
                                                // Only a true ntu value triggers the session count
                                                // sync, and the node is then removed, so each time
                                                // the flag is set it is consumed once.
                                                if ((boolean)dataSnapshot.getValue()){
                                                    SubscriptionController.getInstance().syncLiveSessionCount();
                                                    liveDatabase.child("learner").child(learnerId).child("ntu").removeValue();
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                };
                liveDatabase.child("learner").child(learnerId).child("activePrivateChat").addValueEventListener(activeChatListener);
            }

            // This history check runs on every call, even when the listener was already attached.
            if (!LiveChatController.getInstance().isLiveChatHistoryAvailable())
                setHistoryAvailable(learnerId);
        }
    }

    /**
     * Sets the history flag in UserSettings to true when learner/<id>/lcc exists; a missing node
     * only logs, so the flag is never reset to false here.
     */
    public void setHistoryAvailable(String learnerId){
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().attachLiveChatListener();
            return;
        }

        Query historyRef = liveDatabase.child("learner").child(learnerId).child("lcc");
        // keepSynced keeps a local copy of the node updated, so the single-value read is served
        // from current data.
        historyRef.keepSynced(true);
        historyRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    Logger.log(Log.INFO, "LiveChatCommunicationController","setLiveChatHistoryAvailable : true");
                    UserSettings.getInstance().setLiveChatHistoryAvailable(true);
                } else
                    Logger.log(Log.INFO, "LiveChatCommunicationController","setLiveChatHistoryAvailable : false");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Logger.log(Log.ERROR, "LiveChatCommunicationController","setLiveChatHistoryAvailable : error");
            }
        });
    }

    /**
     * Writes only while the chat has status 1; the merge keeps the document's other fields, so
     * learner "a" typing sets typingLearners.a to true and leaves typingLearners.b as it was.
     */
    public void setTypingStatus(LiveChat liveChat, String learnerId, boolean isTyping){
        if (liveChat != null && liveChat.getStatus() == 1) {
            Map<String, Object> status = new HashMap<>();
            status.put(learnerId, isTyping);
            Map<String, Object> data = new HashMap<>();
            data.put("typingLearners", status);

            liveFirestore.collection("privateChats").document(liveChat.getId()).set(data, SetOptions.merge());
        }
    }

    /**
     * Only requests the configuration listener when the live database is missing; when it already
     * exists, nothing happens.
     */
    public void ensureLiveConnected(String newDbUrl, boolean freshLogin, int maxSupportedVerCode){
        if (liveDatabase == null){
            AppConfigurationController.getInstance().attachLiveChatListener();
        }
    }

    /**
     * Merges the name, version code and optional FCM id into learner/<id> and stores whether the
     * write succeeded under IS_FIREBASE_CHAT_REGISTERED.
     */
    public void updateLearnerInfo(String learnerId, String fullName, int appVersionCode, String fcmId){
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().attachLiveChatListener();
            return;
        }
        Map<String, Object> learner = new HashMap<>();
        learner.put("fullName", fullName);
        learner.put("appVerCode", 197);
        // A blank fcmId is left out, and because updateChildren touches only the given keys, the
        // stored fcmId stays as it was.
        if (StringUtils.isNotBlank(fcmId))
            learner.put("fcmId", fcmId);

        liveDatabase.child("learner").child(learnerId).updateChildren(learner)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Logger.log(Log.DEBUG, "LiveChatCommunicationController", "Updated learner info : " + task.isSuccessful());
                        SettingsManager.getInstance().putBoolean("IS_FIREBASE_CHAT_REGISTERED", task.isSuccessful());
                    }
                });
    }

    /**
     * Updates one message under messages or publicMessages; mediaPath is written only with status
     * 3 and a non-blank path, so status 3 with path "p" writes both fields while status 2 writes
     * mediaStatus alone.
     */
    public void updateMediaStatus(boolean isPrivate, String conversationId, String mediaId, int mediaStatus, String mediaPath){
        String chatType = isPrivate ? "messages" : "publicMessages";
        Map<String, Object> data = new HashMap<>();
        data.put("mediaStatus", mediaStatus);
        if (mediaStatus == 3 && StringUtils.isNotBlank(mediaPath))
            data.put("mediaPath", mediaPath);

        liveDatabase.child(chatType).child(conversationId).child(mediaId).updateChildren(data);
    }

    /**
     * Setting a child to null in updateChildren deletes it, so this removes learner/<id>/fcmId and
     * leaves the rest of the node.
     */
    public void clearFcmId(String learnerId){
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().attachLiveChatListener();
            return;
        }
        Map<String, Object> learner = new HashMap<>();
        learner.put("fcmId", null);

        liveDatabase.child("learner").child(learnerId).updateChildren(learner)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Logger.log(Log.DEBUG, "LiveChatCommunicationController", "Cleared fcm for user : " + task.isSuccessful());
                    }
                });
    }

    /**
     * setValue replaces the whole message node at messages or publicMessages/<chat
     * id>/<conversation id> with the given conversation.
     */
    public void saveConversation(boolean isPrivate, LiveChatConversation chatConversation, LiveChat liveChat){
        String chatType = isPrivate ? "messages" : "publicMessages";
        String conversationId = chatConversation.getId();
        liveDatabase.child(chatType).child(liveChat.getId()).child(conversationId).setValue(chatConversation);
    }

    /**
     * Needs the live database even for archive reads; a given chatId goes straight to the archive
     * Firestore, otherwise the chat id is first read from the live lcc pointer.
     */
    public void loadArchiveChat(String learnerId, String chatId){
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().attachLiveChatListener();
            return;
        }

        Logger.log(Log.DEBUG, "LiveChatCommunicationController", "Get archive chat");
        if (StringUtils.isNotBlank(chatId)){
            // get messages directly from firestore
            loadPrivateChat(false, chatId);
        } else {
            // get the chatId from recently accessed pointers
            Query historyRef = liveDatabase.child("learner").child(learnerId).child("lcc");
            historyRef.keepSynced(true);
            historyRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // lcc holds a chat id string here, while setHistoryAvailable only tests
                        // whether the node exists.
                        String chatId = (String) dataSnapshot.getValue();
                        Logger.log(Log.INFO, "LiveChatCommunicationController", "Got recent history chat : chatId");

                        loadPrivateChat(false, chatId);
                    } else {
                        Logger.log(Log.INFO, "LiveChatCommunicationController", "Failed Getting recent history chat : chatId");
                        // A missing pointer and a cancelled read both end in event 19/239, the
                        // same event loadPrivateChat posts for a missing or failed archive chat.
                        EventLogger.notifyEvent(19, 239, null);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Logger.log(Log.ERROR, "LiveChatCommunicationController", "Failed Getting recent history chat : chatId");
                    EventLogger.notifyEvent(19, 239, null);
                }
            });
        }
    }

    /**
     * Reads learner/<id>/privateChats once and posts event 8/258 with the chats that are no longer
     * active, or 8/259 when the node is missing or the read is cancelled.
     */
    public void loadChatHistory(String learnerId){
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().attachLiveChatListener();
            return;
        }
        Query activePrivateChatRef = liveDatabase.child("learner").child(learnerId).child("privateChats");
        activePrivateChatRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    List<ClosedChat> closedChatList = new ArrayList<>();
                    for (DataSnapshot chatData : dataSnapshot.getChildren()){
                        // Children that are not objects, for example a plain true, are skipped so
                        // that only map values are converted to ClosedChat.
                        if (!(chatData.getValue() instanceof HashMap))
                            continue;

                        ClosedChat closedChat = chatData.getValue(ClosedChat.class);
                        // Active chats are left out, so the list can be empty even when the node
                        // exists; an empty list still goes out as event 258.
                        if (!closedChat.getIsActive()) {
                            closedChat.setId(chatData.getKey());
                            closedChatList.add(closedChat);
                        }
                    }
                    EventLogger.notifyEvent(8, 258, closedChatList);
                    Logger.log(Log.INFO, "LiveChatCommunicationController", "Got history chat list");
                } else {
                    Logger.log(Log.INFO, "LiveChatCommunicationController", "Failed Getting history chat list");
                    EventLogger.notifyEvent(8, 259, null);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Logger.log(Log.ERROR, "LiveChatCommunicationController", "Failed Getting history chat");
                EventLogger.notifyEvent(8, 259, null);
            }
        });
    }

    public void loadActiveChat(String learnerId) {
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().attachLiveChatListener();
            return;
        }

        Logger.log(Log.DEBUG, "LiveChatCommunicationController","Get active chat");

        // keep the learner node synced locally
        liveDatabase.child("learner").child(learnerId).keepSynced(true);

        // load the current active private chat id and then load the corresponding firestore chat
        Query activePrivateChatRef = liveDatabase.child("learner").child(learnerId).child("activePrivateChat");
        activePrivateChatRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An existing pointer loads the chat from the live Firestore through
                // loadPrivateChat; no pointer posts event 19/238 with null, which matches what
                // loadPrivateChat posts when it clears a stale pointer.
                if (dataSnapshot.exists()){
                    loadPrivateChat(true, (String) dataSnapshot.getValue());
                } else {
                    EventLogger.notifyEvent(19, 238, null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads publicChats/<id> once from the archive or live Firestore; a found chat becomes the
     * current chat with event 19/284, a missing one clears it with 285, and a failed read posts
     * 286 without changing the current chat.
     */
    public void fetchPublicChat(String publicChatId, boolean isArchive){
        if (!isInitialized()){
            EventLogger.notifyEvent(19, 289, null);
            AppConfigurationController.getInstance().attachLiveChatListener();
            return;
        }

        FirebaseFirestore service = isArchive ? archiveFirestore : liveFirestore;
        service.collection("publicChats").document(publicChatId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    PublicVideoChat publicChat = task.getResult().toObject(PublicVideoChat.class);
                    if (publicChat != null) {
                        Logger.log(Log.INFO, "LiveChatCommunicationController", "Got public chat : " + publicChatId);

                        publicChat.setId(publicChatId);

                        PublicVideoChatController.getInstance().setCurrentChat(publicChatId, publicChat);
                        EventLogger.notifyEvent(19, 284, publicChat);
                    } else {
                        Logger.log(Log.INFO, "LiveChatCommunicationController", "public chat not found : " + publicChatId);
                        PublicVideoChatController.getInstance().setCurrentChat(publicChatId, null);
                        EventLogger.notifyEvent(19, 285, null);
                    }
                } else {
                    if (task.getException() != null)
                        Logger.log(Log.ERROR, "LiveChatCommunicationController", "fetchPublicChatNotify error: " + task.getException().getMessage());
                    EventLogger.notifyEvent(19, 286, null);
                }
            }
        });
    }

    /**
     * Returns a query on messages or publicMessages/<chatId> ordered by creationTS; it does not
     * check whether the chosen database is set.
     */
    public Query getCreationTimestampRef(boolean isPrivate, boolean isArchive, String chatId){
        DatabaseReference database = isArchive ? archiveDatabase : liveDatabase;
        String nodeName = isPrivate ? "messages" : "publicMessages";
        return database.child(nodeName).child(chatId).orderByChild("creationTS");
    }

    /**
     * Live is set up before archive, and the event carries isInitialized at once: because the
     * fields are set synchronously, the value reflects app creation, not whether the anonymous
     * sign-ins succeed.
     */
    public void startListening(){
        initLive();
        initArchive();
        EventLogger.notifyEvent(8, 290, isInitialized());
    }

    public boolean isInitialized(){
        return  liveDatabase != null && archiveDatabase != null
                && liveFirestore != null && archiveFirestore != null;
    }

    /**
     * Detaches the activePrivateChat listener from the current user's path and clears the field so
     * that listenForActiveChat can attach a new one.
     */
    public void removeActiveChatListener(){
        if (liveDatabase == null){
            AppConfigurationController.getInstance().attachLiveChatListener();
            return;
        }

        String learnerId = UserSessionManager.getInstance().getUserName();
        if (StringUtils.isEmpty(learnerId))
            return;

        if (activeChatListener == null && liveDatabase != null)
            return;

        // The path is built from the user name at removal time, so this must run before that name
        // changes, or the listener stays on the old node.
        liveDatabase.child("learner").child(learnerId).child("activePrivateChat").removeEventListener(activeChatListener);
        activeChatListener = null;

    }

    /**
     * Writes a conversation under a new push key and returns that key at once, before the write
     * finishes; for private chats, a successful write is followed by a merge into the Firestore
     * chat document.
     */
    public String sendMessage(final boolean isPrivate, LiveChatConversation chatConversation, final LiveChat liveChat){

        String chatType = isPrivate ? "messages" : "publicMessages";
        // push() creates the key locally, without a network round trip, and keys created later
        // sort after earlier ones.
        DatabaseReference newChatMessageRef = liveDatabase.child(chatType).child(liveChat.getId()).push();
        String chatId = newChatMessageRef.getKey();

        if (isPrivate) {
            liveDatabase.child(chatType).child(liveChat.getId()).child(chatId).setValue(chatConversation)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> writeTask) {
                            if (writeTask.isSuccessful()){
                                // merge an empty update into the firestore chat document
                                Map<String, Object> data = new HashMap<>();

                                liveFirestore.collection("privateChats").document(liveChat.getId()).set(data, SetOptions.merge())
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                // A failed merge posts event 19/250, the same event
                                                // listenPrivateChat posts when a chat reaches status
                                                // 3.
                                                if (task.getException() != null)
                                                    EventLogger.notifyEvent(19, 250, null);
                                            }
                                        });
                            }
                        }
                    });
        } else {
            liveDatabase.child(chatType).child(liveChat.getId()).child(chatId).setValue(chatConversation);
        }

        return chatId;
    }

    /**
     * Replaces any earlier private chat registration and reacts to each snapshot; snapshot errors
     * are ignored, and a deleted document posts event 19/249.
     */
    public void listenPrivateChat(LiveChat liveChat){
        final String chatId = liveChat.getId();
        if (privateChatListener != null)
            removePrivateChatListener();

        privateChatListener = liveFirestore.collection("privateChats").document(chatId)
                .addSnapshotListener(new com.google.firebase.firestore.EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                        if (e != null) {
                            return;
                        }
                        if (documentSnapshot != null) {
                            if (documentSnapshot.exists()) {
                                LiveChat chat = documentSnapshot.toObject(LiveChat.class);
                                chat.setId(chatId);
                                // LiveChatController must already hold a chat here, since its
                                // status is read directly; for example, a stored status 1 and a
                                // new status 3 post event 250, then the chat is stored and 251 is
                                // posted, while an unchanged status posts only 251.
                                if (LiveChatController.getInstance().getLiveChat().getStatus() != chat.getStatus()){
                                    switch (chat.getStatus()){
                                        case 1:
                                            EventLogger.notifyEvent(19, 248, null);
                                            break;
                                        case 2:
                                            EventLogger.notifyEvent(19, 249, null);
                                            break;
                                        case 3:
                                            EventLogger.notifyEvent(19, 250, null);
                                            break;
                                    }
                                }
                                LiveChatController.getInstance().setLiveChat(chat);
                                EventLogger.notifyEvent(19, 251, chat);
                            } else {
                                LiveChat chat = LiveChatController.getInstance().getLiveChat();
                                if (chat != null){
                                    // The ended-chat analytics event is sent only when the stored
                                    // chat still had status 1 at the moment its document
                                    // disappeared.
                                    if (chat.getStatus() == 1)
                                        AnalyticsHelper.trackExpertChatEnded(UtterApp.appContext);
                                }

                                EventLogger.notifyEvent(19, 249, null);
                            }
                        }
                    }
                });
    }

    /**
     * Replaces any earlier public chat registration; each snapshot is compared with the chat held
     * by PublicVideoChatController, which must already be set, as fetchPublicChat does.
     */
    public void listenPublicChat(PublicVideoChat publicChat){
        final String chatId = publicChat.getId();
        if (publicChatListener != null)
            removePublicChatListener();

        publicChatListener = liveFirestore.collection("publicChats").document(chatId)
                .addSnapshotListener(new com.google.firebase.firestore.EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {

                        if (e != null) {
                            return;
                        }

                        if (documentSnapshot != null) {
                            if (documentSnapshot.exists()) {

                                int oldStatus = PublicVideoChatController.getInstance().getCurrentChat().getStatus();
                                boolean oldAutoGrade = PublicVideoChatController.getInstance().getCurrentChat().isAutoGrade();

                                PublicVideoChat chat = documentSnapshot.toObject(PublicVideoChat.class);
                                chat.setId(chatId);
                                PublicVideoChatController.getInstance().setCurrentChat(chatId, chat);

                                // A status change takes precedence: when status and auto grade
                                // change together, only event 287 with the new status is posted,
                                // and 288 fires only for an auto grade change alone.
                                if (oldStatus != chat.getStatus()){
                                    // public chat status changed
                                    EventLogger.notifyEvent(19, 287, chat.getStatus());
                                } else if (oldAutoGrade != chat.isAutoGrade()){
                                    // auto grade status changed
                                    EventLogger.notifyEvent(19, 288, chat);
                                }
                            } else {
                                // A deleted document clears the current chat and posts event 287
                                // with the value 2.
                                PublicVideoChatController.getInstance().setCurrentChat(chatId, null);
                                EventLogger.notifyEvent(19, 287, 2);
                            }
                        }
                    }
                });
    }

    /**
     * Detaches the Firestore registration if there is one; the field keeps its reference
     * afterwards.
     */
    public void removePrivateChatListener(){
        if (privateChatListener != null)
            privateChatListener.remove();
    }

    public void removePublicChatListener() {
        if (publicChatListener != null)
            publicChatListener.remove();
    }
}
