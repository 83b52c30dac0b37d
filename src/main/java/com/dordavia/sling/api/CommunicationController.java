/*
 * Singleton hub for the app's server traffic. It sends configuration, session, presence, rating,
 * profile and translation requests through WebServiceHelper, each tagged with a numeric id, and
 * eventNotify handles the results under those same ids: it parses bodies, stores settings and
 * fires follow-up events through EventLogger. It also owns a static job queue whose consumers
 * start and stop with device connectivity. Connecting to the chat server needs a
 * ServerConfiguration. Without one, connectToServer fetches it and marks a pending login, and the
 * 9101 result handler later stores it and runs autoLogin. Connectivity changes are tracked in
 * static last-type and last-subtype fields, and a self-rescheduling task summarises recent
 * connectivity logs every checkIntervalMs.
 */
package com.dordavia.sling.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.GcmController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.LoggerController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.ConnectivityLogManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.ChatConversationAction;
import com.dordavia.sling.model.ChatRequestConfig;
import com.dordavia.sling.model.ConnectivityLog;
import com.dordavia.sling.model.Rating;
import com.dordavia.sling.model.ServerConfiguration;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.SessionConversation;
import com.dordavia.sling.model.UserPresence;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.translate.APIWordTranslation;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.utils.ChatMessageSender;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.ItemInfo;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.PresenceStatus;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;

import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.TagConstraint;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;
import com.path.android.jobqueue.network.NetworkEventProvider;
import com.path.android.jobqueue.network.NetworkUtil;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Receives events on the channels joined in registerEventListeners. The request ids used in the
 * senders below are the event ids switched on in eventNotify, so a new request type needs a
 * matching case there.
 */
public class CommunicationController implements EventListener {
    /**
     * Eager singleton built during class initialisation. Its constructor registers the listeners
     * and builds the job queue, so both happen on the first use of this class.
     */
    private static final CommunicationController instance = new CommunicationController();
    /**
     * Has no initializer on purpose. It is set inside the constructor, which runs during static
     * initialisation before later static fields are initialised. An explicit "= null" here would
     * run after the constructor and wipe the queue.
     */
    private static JobManager jobManager;
    /**
     * Holds -1 while no connected network is recorded. checkNetworkStatus reads any other value as
     * "was connected" and compares it with the active network type to tell a new connection from
     * an unchanged one.
     */
    private static int lastNetworkType = -1;
    /**
     * Stored in every ConnectivityLog written by checkNetworkStatus. It is reset to -1 with the
     * type on disconnect, after the disconnect log has already recorded the old value.
     */
    private static int lastNetworkSubtype = -1;
    /**
     * 15 * 1000 = 15000 ms between connectivity summaries. The task's look-back window is a
     * separate 15-second literal, so the two currently cover each interval exactly once.
     */
    private int checkIntervalMs = 15 * 1000; // interval for writing the connectivity log
    /**
     * Null until set from a 9101 result or restored from the persisted SERVER_CONFIG by
     * getServerConfiguration. connectToServer reads this field directly.
     */
    private ServerConfiguration serverConfiguration;
    /**
     * The periodic connectivity task is always posted and removed on this one handler, which is
     * what lets removeCallbacks drop an older pending copy.
     */
    private BackgroundHandler uiHandler = new BackgroundHandler();
    /**
     * Builds a text summary of the connectivity logs stored in the last 15 seconds, writes it to
     * the network log, and reposts itself. Once started by initNetworkStatus, it repeats until
     * removed from uiHandler.
     */
    private Runnable connectivityCheckTask = new Runnable() {
        @Override
        public void run() {
            StringBuilder logData = new StringBuilder();
            long end = 0;
            long start = 0;
            int disconnectedCount = 0;
            // The window ends now and starts 15 seconds earlier. For example, at 10:00:15.000 it
            // asks for logs from 10:00:00.000 to 10:00:15.000.
            Calendar calendar = Calendar.getInstance();
            end = calendar.getTimeInMillis();
            calendar.add(Calendar.SECOND, -15);
            start = calendar.getTimeInMillis();

            ArrayList<ConnectivityLog> result = ConnectivityLogManager.getInstance().getLogsBetween(start, end);
            // With no logs in the window, only a timestamp of the window end is written, followed
            // by a zero disconnected count.
            if (result == null || result.isEmpty()) {
                logData.append(TimeUtils.formatMillis("dd_MM_HH_mm_ss_SSS", end));
            } else {
                for (ConnectivityLog cl : result) {
                    // The log stores its status as an int, so it is compared with the enum's
                    // ordinal. Each DISCONNECTED entry counts once, and every entry is still
                    // appended.
                    if (cl.getConnStatus() == ConnectivityLog.ConnectionStatus.CONN_STATUS_DISCONNECTED.ordinal()) {
                        disconnectedCount++;
                    }
                    logData.append(cl.toString()).append("\n");
                }
            }

            // Always appended, so each summary ends with a count, which is 0 when nothing was
            // logged.
            logData.append(" Disconnected Count : ").append(disconnectedCount).append("\n");
            logData.append("\n");
            LoggerController.writeNetworkLog(logData.toString());

            // Removing before reposting keeps at most one pending copy on the handler, even if
            // initNetworkStatus has already queued another.
            uiHandler.removeCallbacks(this);
            uiHandler.postDelayed(this, checkIntervalMs);
        }
    };
    /**
     * Set by connectToServer when no configuration is held yet. It makes autoLogin proceed even
     * when the persisted USER_LOGGED_IN flag is false, and is cleared there after the connect
     * attempt.
     */
    private boolean loginPending;

    /**
     * Registers for events before creating the job queue. The connection state computed here is
     * kept only in a local variable.
     */
    private CommunicationController() {
        ConnectionState connectionState;
        registerEventListeners();
        initJobManager();
        if (NetworkUtils.isConnected()) {
            connectionState = ConnectionState.CONNECTED;
        }
        else {
            connectionState = ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Builds the shared job queue with one to three consumers. Network awareness comes from
     * NetworkChangeReceiver, and log output is routed through the app Logger under the
     * CommunicationController tag.
     */
    private static void initJobManager() {
        Configuration.Builder builder = new Configuration.Builder(UtterApp.appContext)
                .customLogger(new CustomLogger() {
                    @Override
                    public boolean isDebugEnabled() {
                        // Reports debug logging as off to the queue library.
                        return false;
                    }

                    @Override
                    public void d(String text, Object... args) {
                        Logger.log(Log.DEBUG, "CommunicationController", String.format(text, args));

                    }

                    @Override
                    public void e(String text, Object... args) {
                        Logger.log(Log.ERROR, "CommunicationController", String.format(text, args));

                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        // The throwable's message is appended straight after the formatted text,
                        // with no separator, and its stack trace is not logged.
                        Logger.log(Log.ERROR, "CommunicationController", String.format(text, args) + t.getMessage());

                    }
                })
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .consumerKeepAlive(2 * 60) //2 Minutes
                .networkUtil(new NetworkChangeReceiver(UtterApp.appContext));

        Configuration config = builder.build();
        // The subclass is used so that consumers are started or stopped whenever the library
        // reports a network change.
        jobManager = new CommJobManagerImpl(config);
    }

    /**
     * Exposes the static queue built at class initialisation. updatePresence cancels jobs on it by
     * tag "9113".
     */
    public static JobManager getJobManager() {
        return jobManager;
    }

    public static CommunicationController getInstance() {
        return instance;
    }

    /**
     * Restores a session either from the persisted logged-in flag or after a pending login. It
     * then prepares the GCM handler, connects with the stored chat user name, clears the pending
     * flag and closes unfinished sessions. For non-standard users only, it then sets presence, and
     * the choice depends on whether any session ids came back from closeInactiveSessions.
     */
    private void autoLogin() {
        //If session was active
        if ( SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false) || loginPending) {
            GcmController.getInstance().createHandler();
            connectToServer( SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", "") );
            loginPending = false;

            //Close Unfinished sessions
            ArrayList<Long> sessionIds = ChatController.getInstance().closeInactiveSessions();
            Logger.log(Log.DEBUG, "CommunicationController", "User Auto Logged with cached credentials");

            if ( !UtterApp.isStandardUser ) {
                if ( sessionIds.size() == 0) {
                    // The stored int is used as an index into PresenceStatus.values(), with
                    // AVAILABLE's ordinal as the default. For example, a stored 0 selects the
                    // first declared status. A stored value outside the enum's range would throw
                    // ArrayIndexOutOfBoundsException.
                    updatePresence(PresenceStatus.values()[SettingsManager.getInstance().getInt("USER_PRESENCE_STATUS", PresenceStatus.AVAILABLE.ordinal())]);
                    Logger.log(Log.DEBUG, "CommunicationController", "Presence set as per as users selection");
                }
                else {
                    // Indexing values() with AVAILABLE's ordinal simply yields AVAILABLE. When
                    // unfinished sessions were closed, the user's saved choice is overridden.
                    updatePresence(PresenceStatus.values()[PresenceStatus.AVAILABLE.ordinal()]);
                    Logger.log(Log.DEBUG, "CommunicationController", "Presence set as Available since unfinished session is discarded at app restart");
                }
            }
        }
    }

    /**
     * Joins channels 3, 9 and 15, each with the value 1000. Everything handled in eventNotify
     * arrives through these registrations.
     */
    private void registerEventListeners() {
        EventCenter.getInstance().getChannel(3).register(this, 1000);
        EventCenter.getInstance().getChannel(9).register(this, 1000);
        EventCenter.getInstance().getChannel(15).register(this, 1000);
    }

    /**
     * The request body comes from ChatController.buildSessionRequest, and the response is handled
     * under 9103 in eventNotify. It uses post rather than postQueued.
     */
    public void fetchChatSession(){
        HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type","application/json");

        WebServiceHelper.post(DeviceApi.GET_CHAT_SESSION.getUrl(),
				ChatController.getInstance().buildSessionRequest(), headers, 9103, false);
    }

    /**
     * Sends the typing status over the chat connection first, then announces it locally as events
     * 71 and 10 on channel 3.
     */
    public void notifyListener(TypingStatusEvent typingEvent, String actionName) {
        ChatServerConnection.getInstance().send(typingEvent, actionName);
        EventLogger.notifyEvent(3, 71, typingEvent);
        EventLogger.notifyEvent(3, 10, typingEvent);
    }

    /**
     * Each time a configuration is stored, the S3 transfer helper is initialised again, so this
     * runs on every successful 9101 result.
     */
    public void setServerConfiguration(ServerConfiguration config) {
        serverConfiguration = config;
        S3FileTransferHelper.getInstance().initTransferUtility();
    }

    /*
        update presence information on server
     */
    synchronized public void updatePresence(PresenceStatus presStatus) {

        // Presence is only sent for a logged-in user. Otherwise the call does nothing.
        if (!SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
            return;
        }
        // The status goes out as its ordinal together with the current user name. Both are
        // captured before the background post, so later changes do not affect this request.
        final UserPresence presence = new UserPresence();
        presence.setPresenceStatus(presStatus.ordinal());
        presence.setUserName(UserSessionManager.getInstance().getUserName());

        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Runs on a background handler. The runnable first cancels every queued job tagged "9113"
        // and then queues the new update, so a quick series of calls leaves only the latest
        // presence pending. The synchronized lock covers building and posting the runnable, not
        // its execution.
        new BackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                CancelResult cancelResult = jobManager.cancelJobs(TagConstraint.ALL, "9113");
                Logger.log(Log.DEBUG, "CommunicationController", "Cancelled Jobs : "+ cancelResult.getCancelledJobs().size() + "| Failed to Cancel jobs : " +cancelResult.getFailedToCancel().size());
                WebServiceHelper.postQueued(DeviceApi.POST_UPDATE_PRESENCE_STATUS.getUrl(), JsonUtils.toJson(presence), headers, 9113, false);
            }
        });
    }

    /**
     * Upload the given file.
     */
    public void startUpload(long fileSize, long fileDurationMs, String type, String sourcefile, TransferListener transferListener) {
        // An id of -1 means no transfer was started. Only a started upload is recorded, with its
        // size, duration and an empty path.
        int id = S3FileTransferHelper.getInstance().uploadFile(type, sourcefile, transferListener, null);
        if (id != -1) {
            S3FileTransferHelper.getInstance().getTransferStates().put(id, new ItemInfo(fileSize, fileDurationMs, ""));
        }
    }

    /**
     * Queued POST of the rating as JSON under id 9107.
     */
    public void postRating(Rating rating) {
        String reqBody = JsonUtils.toJson(rating);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        WebServiceHelper.postQueued(DeviceApi.POST_RATING.getUrl(), reqBody, headers, 9107, false);
    }

    /**
     * Serialises all stored conversations of one chat conversation id together with its session
     * fields. The session must exist in ChatConversationManager, because its getters are called
     * without a null check. The result is handled under 9102.
     */
    public void postSessionConversation(long chatConversationId) {
        //Serialize session and conversation
        ArrayList<ChatConversation> chatConversations = ChatConversationManager.getInstance().getConversations(chatConversationId);
        Session session = ChatConversationManager.getInstance().getSession(chatConversationId);
        SessionConversation conversation = new SessionConversation(chatConversationId, chatConversations, session.getTrendName(), session.getSessionStartTime(), session.getStudentId(), session.getTutorId());

        String reqBody = JsonUtils.toJson(conversation);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        WebServiceHelper.postQueued(DeviceApi.POST_CHAT_CONVERSATION.getUrl(), reqBody, headers, 9102, false);
    }

    public void validateSession(long sessionId) {

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // The id is sent as a string value, for example sessionId 42 becomes {"sessionId":"42"}.
        // The result is handled under 9114.
        String reqBody = JsonUtils.toJson(JsonUtils.toSingleEntryMap("sessionId", "" + sessionId));
       WebServiceHelper.post(DeviceApi.POST_SESSION_VALIDATION.getUrl(), reqBody, headers, 9114, false);
    }

    @Override
    public int eventNotify(int eventId, Object arg) {
        WebServiceResult webServiceResult;
        ServerConfiguration config;
        switch (eventId) {
            case 9101: { // server configuration fetched
                webServiceResult = (WebServiceResult) arg;
                switch (webServiceResult.getType()) {
                    case 0: { // success

                        switch (webServiceResult.getStatusCode()) {
                            case 200:
                                // An empty 200 body stores nothing, fires no event and does not
                                // run autoLogin.
                                if (!TextUtils.isEmpty((CharSequence) webServiceResult.getBody())) {
                                    config = WebServiceRequest.parseJson(ServerConfiguration.class, (String) webServiceResult.getBody());

                                    setServerConfiguration( config );
                                    // Persisting the JSON lets getServerConfiguration restore the
                                    // configuration after a restart without another fetch.
                                    SettingsManager.getInstance().putString("SERVER_CONFIG", JsonUtils.toJson(config));
                                    EventLogger.notifyEvent(8, 222, null);

                                    //if session was active
                                    new BackgroundHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            autoLogin();
                                        }
                                    });
                                    Logger.log(Log.DEBUG, "CommunicationController", "Chat Server Configuration successfully set !!");
                                }
                                break;

                            default:
                                // A non-200 status is reported exactly like a transport failure:
                                // event 13 on channel 15.
                                EventLogger.notifyEvent(15, 13, null);
                                Logger.log(Log.DEBUG, "CommunicationController", "Chat Server Configuration not set !!");
                                break;
                        }
                        break;
                    }
                    case 1: { // failure
                        EventLogger.notifyEvent(15, 13, null);
                        Logger.log(Log.DEBUG, "CommunicationController", "Chat Server Configuration not set !!");
                        break;
                    }
                }
                break;
            }
            case 9131: { // chat request configuration fetched
                webServiceResult = (WebServiceResult) arg;
                switch (webServiceResult.getType()) {
                    case 0: {
                        switch (webServiceResult.getStatusCode()) {
                            case 200:
                                if (!TextUtils.isEmpty((CharSequence) webServiceResult.getBody())) {
                                    ChatRequestConfig chatRequestConfig = WebServiceRequest.parseJson(ChatRequestConfig.class, (String) webServiceResult.getBody());
                                    // Stored as JSON re-serialised from the parsed model rather
                                    // than the raw body. Nothing else is done with the config
                                    // here.
                                    SettingsManager.getInstance().putString("CHAT_REQUEST_CONFIG", JsonUtils.toJson(chatRequestConfig));
                                    Logger.log(Log.DEBUG, "CommunicationController", "Chat Request Config successfully set !!");
                                }
                                break;

                            default:
                                Logger.log(Log.DEBUG, "CommunicationController", "Chat Request Config not set !!");
                                break;
                        }
                        break;
                    }
                    case 1: {
                        Logger.log(Log.DEBUG, "CommunicationController", "Chat Request Config not set !!");
                        break;
                    }
                }
                break;
            }
            case 9132: { // user profile fetched

                webServiceResult = (WebServiceResult) arg;
                // The body is read before the type check, so both failure paths can log whatever
                // the server returned.
                String jsonUserProfile = (String) webServiceResult.getBody();
                switch (webServiceResult.getType()) {
                    case 0:
                        switch (webServiceResult.getStatusCode()) {
                            case 200:
                                // Runs only on a 200 result. The profile's name must already
                                // belong to a user known to UserSessionManager, because
                                // setProfileData is called on the looked-up user without a null
                                // check.
                                UtterUser.UserProfile userProfile = JsonUtils.fromJson(jsonUserProfile, UtterUser.UserProfile.class);
                                String userName = userProfile.getName();
                                Logger.log(Log.DEBUG, "CommunicationController", "Got profile data from Server for :" + userName);
                                UserSessionManager.getInstance().getUser(userName).setProfileData(userProfile);
                                UserSessionManager.getInstance().storeUser(UserSessionManager.getInstance().getUser(userName));
                                // The selected country is re-derived from the profile's ISO code.
                                // This affects the country used by later fetchServerConfig calls.
                                LoginController.getInstance().setSelectedCountryIndex(LoginController.getInstance().getCountryIndexByIso(userProfile.getCountryISOCode()));

                                LiveChatController.getInstance().registerUserPresence();
                                EventLogger.notifyEvent(8, 66, userName);
                                break;

                            default:
                                Logger.log(Log.DEBUG, "CommunicationController", "Failed to get profile data from server, Server returned" + jsonUserProfile);
                                break;
                        }
                        break;
                    case 1:
                        {
                            Logger.log(Log.DEBUG, "CommunicationController", "Failed to get profile data from server, Server returned" + jsonUserProfile);
                            break;
                        }
                }
                break;
            }
            case 29: // check connectivity of a logged in user
                // Connectivity checks for event 29 are skipped entirely while nobody is logged in.
                if(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
                    checkNetworkStatus();
                }
                break;
            case 9103: { // chat session fetched


                webServiceResult = (WebServiceResult) arg;
                String sessionDetailStr = (String) webServiceResult.getBody();

                switch (webServiceResult.getType()) {
                    case 0: {

                        switch (webServiceResult.getStatusCode()) {
                            case 200:
                                Logger.log(Log.DEBUG, "CommunicationController", "Got session data from Server :" + sessionDetailStr );
                                // The raw session body is passed on unparsed as event 30 on
                                // channel 6.
                                EventLogger.notifyEvent(6, 30, sessionDetailStr);
                                break;

                            case 403:
                                // A 403 leads to refreshing plans and stopping the search only for
                                // standard users. For other users it produces no event and leaves
                                // searching as it was.
                                if ( UtterApp.isStandardUser ) {
                                    SubscriptionController.getInstance().refreshPlans();

                                    EventLogger.notifyEvent(8, 114, null);
                                    ChatController.getInstance().setSearching(false);
                                }
                                break;

                            default:
                                // Any other status is treated like a transport failure: the
                                // user-facing not-found string is sent as event 31 and searching
                                // stops.
                                String failedStr = UtterApp.appContext.getString(R.string.str_err_sling_server_not_found);
                                Logger.log(Log.DEBUG, "CommunicationController", "Failed to get Session data from server ");
                                EventLogger.notifyEvent(6, 31, failedStr);
                                ChatController.getInstance().setSearching(false);

                                break;
                        }

                        break;
                    }
                    case 1: {
                        String failedStr = UtterApp.appContext.getString(R.string.str_err_sling_server_not_found);
                        Logger.log(Log.DEBUG, "CommunicationController", "Failed to get Session data from server ");
                        EventLogger.notifyEvent(6, 31, failedStr);
                        ChatController.getInstance().setSearching(false);

                        break;
                    }
                }
                break;
            }
            case 9102: { // session conversation uploaded
                webServiceResult = (WebServiceResult) arg;
                switch (webServiceResult.getType()) {
                    case 0: {
                        switch (webServiceResult.getStatusCode()) {
                            case 200:
                                Logger.log(Log.DEBUG, "CommunicationController", "Successfully uploaded session conversations on Server !!");
                                break;

                            default:
                                Logger.log(Log.DEBUG, "CommunicationController", "Failed to uploaded session conversations. Server returned ");

                                break;
                        }

                        break;
                    }
                    case 1: {
                        Logger.log(Log.DEBUG, "CommunicationController", "Failed to uploaded session conversations. Server returned ");
                        break;
                    }
                }
                break;
            }
            case 9114: { // session validation
                webServiceResult = (WebServiceResult) arg;
                String sessionValidationData = (String) webServiceResult.getBody();
                switch (webServiceResult.getType()) {
                    case 0: {

                        switch (webServiceResult.getStatusCode()) {
                            case 200:
                                Logger.log(Log.DEBUG, "CommunicationController", "Got data from session validation service :" + sessionValidationData );
                                EventLogger.notifyEvent(6, 80, sessionValidationData);
                                break;

                            default:
                                Logger.log(Log.DEBUG, "CommunicationController", "Failed to get data from session validation service" + sessionValidationData );
                                EventLogger.notifyEvent(6, 81, sessionValidationData);
                                break;
                        }

                        break;
                    }
                    case 1: {
                        Logger.log(Log.DEBUG, "CommunicationController", "Failed to get data from session validation service" + sessionValidationData );
                        EventLogger.notifyEvent(6, 81, sessionValidationData);
                        break;
                    }
                }
                break;
            }
            case 9108: { // word translation
                webServiceResult = (WebServiceResult) arg;
                String body = (String) webServiceResult.getBody();
                APIWordTranslation apiWordTranslation = null;
                // An empty body leaves the translation null, which leads to the fallback event 51
                // with a null payload after this switch.
                if (!TextUtils.isEmpty(body)) {
                    apiWordTranslation = JsonUtils.fromJson(body, APIWordTranslation.class);
                }
                if (apiWordTranslation != null) {
                    // With a parsed translation, the outcome depends on both status and error
                    // field. A 200 with no error fires event 50. A non-200 or failed result that
                    // carries an error fires event 51. The other combinations fire nothing: for
                    // example, a 200 whose translation error is set reaches the break after this
                    // switch and leaves the case with no event.
                    switch (webServiceResult.getType()) {
                        case 0: {
                            switch (webServiceResult.getStatusCode()) {
                                case 200:
                                    Logger.log(Log.DEBUG, "CommunicationController", "Text translation success");
                                    if (apiWordTranslation.getTranslationError() == null) {
                                        EventLogger.notifyEvent(11, 50, apiWordTranslation);
                                        return 2;
                                    }
                                    break;
                                default:
                                    Logger.log(Log.DEBUG, "CommunicationController", "Text translation failed");
                                    if (apiWordTranslation.getTranslationError() != null) {
                                        EventLogger.notifyEvent(11, 51, apiWordTranslation);
                                        return 2;
                                    }
                                    break;
                            }

                            break;
                        }
                        case 1: {
                            Logger.log(Log.DEBUG, "CommunicationController", "Text translation failed");

                            if (apiWordTranslation.getTranslationError() != null) {
                                EventLogger.notifyEvent(11, 51, apiWordTranslation);
                                return 2;
                            }
                            break;
                        }
                    }
                    // This break leaves case 9108, so the fallback below is reached only when the
                    // body was empty or did not parse.
                    break;
                }

                Logger.log(Log.DEBUG, "CommunicationController", "apiWordTranslation was null");
                EventLogger.notifyEvent(11, 51, null);
                break;
            }
            case 9109: { // word meaning lookup
                webServiceResult = (WebServiceResult) arg;
                String jsonStr = (String) webServiceResult.getBody();
                switch (webServiceResult.getType()) {
                    case 0: {

                        switch (webServiceResult.getStatusCode()) {
                            case 200:
                                Logger.log(Log.DEBUG, "CommunicationController", "Text meaning finding success");

                                // An empty body on success fires no event. Listeners only hear
                                // about the meaning lookup when there is text to pass on.
                                if (!TextUtils.isEmpty(jsonStr)) {

                                    EventLogger.notifyEvent(11, 52, jsonStr);
                                }
                                break;
                            default:
                                Logger.log(Log.INFO, "CommunicationController", "Text meaning finding failed");

                                if (!TextUtils.isEmpty(jsonStr)) {

                                    // server failure due to some reason
                                    EventLogger.notifyEvent(11, 53, jsonStr);
                                }
                                break;
                        }
                        break;
                    }
                    case 1: {
                     Logger.log(Log.INFO, "CommunicationController", "Text meaning finding failed");

                        if (!TextUtils.isEmpty(jsonStr)) {

                            // server failure due to some reason
                            EventLogger.notifyEvent(11, 53, jsonStr);
                        }
                        break;
                    }
                }

                break;
            }

            case 9115: { // session extension


                webServiceResult = (WebServiceResult) arg;
                String jsonStr = (String) webServiceResult.getBody();

                switch (webServiceResult.getType()) {
                    case 0: {

                        switch (webServiceResult.getStatusCode()) {
                            case 200:
                                {

                                Logger.log(Log.DEBUG, "CommunicationController", "Session Extended successfully ");
                                // The timer is refreshed to the current session length, and an
                                // action with code 26 carrying that length in ms is then sent to
                                // the other participant. All of this requires a current session in
                                // ChatController.
                                ChatController.getInstance().updateTimerDisplay( ChatController.getInstance().getSessionLengthMs());

                                long sessionId = ChatController.getInstance().getSession().getSessionId();
                                ChatConversationAction action = ChatMessageSender.getInstance().createAction(
                                        sessionId,
                                        26,
                                        ChatMessageSender.getFromId(ChatController.getInstance().getSession()),
                                        ChatMessageSender.getToId(ChatController.getInstance().getSession()));

                                action.setLongExtra( ChatController.getInstance().getSessionLengthMs() );
                                ChatController.getInstance().sendCommand(action);

                                // Event 82 is fired only after the extension command has been
                                // handed to sendCommand.
                                EventLogger.notifyEvent(6, 82, null);
                                break;
                            }

                            default:
                                Logger.log(Log.DEBUG, "CommunicationController", "Session Extended failed :" + jsonStr);
                                EventLogger.notifyEvent(6, 83, null);
                                break;
                        }

                        break;
                    }
                    case 1: {
                        Logger.log(Log.DEBUG, "CommunicationController", "Session Extended failed :" + jsonStr);
                        EventLogger.notifyEvent(6, 83, null);

                        break;
                    }
                }
                break;
            }

            case 9139: { // tutor feedback
                webServiceResult = (WebServiceResult) arg;
                String jsonStr = (String) webServiceResult.getBody();

                switch (webServiceResult.getType()) {
                    case 0: {

                        switch (webServiceResult.getStatusCode()) {
                            case 200:
                                Logger.log(Log.DEBUG, "CommunicationController", "Received Tutor Feedback for student successfully ");

                                // The raw feedback JSON is forwarded unparsed as event 120.
                                EventLogger.notifyEvent(6, 120, jsonStr);
                                break;

                            default:
                                Logger.log(Log.DEBUG, "CommunicationController", "Failed to get tutor feedback :" + jsonStr);
                                EventLogger.notifyEvent(6, 121, jsonStr);
                                break;
                        }

                        break;
                    }
                    case 1: {
                        Logger.log(Log.DEBUG, "CommunicationController", "Failed to get tutor feedback :" + jsonStr);
                        // The transport-failure path sends event 121 with a null payload, while
                        // the non-200 path passes the body along.
                        EventLogger.notifyEvent(6, 121, null);

                        break;
                    }
                }
                break;
            }
            case 9113: { // presence status update
                webServiceResult = (WebServiceResult) arg;
                switch (webServiceResult.getType()) {
                    case 1:
                        Logger.log(Log.ERROR, "CommunicationController","POST_UPDATE_PRESENCE_STATUS failed or cancelled");
                        EventLogger.notifyEvent(8, 77, null);
                        break;
                    case 0: {
                        switch (webServiceResult.getStatusCode()) {
                            case 200:
                                // The 200 body is parsed as a UserPresence.
                                String userPresenceJson = (String) webServiceResult.getBody();
                                // A 200 body is parsed back into a UserPresence and forwarded on
                                // channel 14 as event 76. A non-200 status sends event 77 on
                                // channel 14, while a transport failure sends 77 on channel 8.
                                UserPresence userPresence = JsonUtils.fromJson(userPresenceJson, UserPresence.class);
                                EventLogger.notifyEvent(14, 76, userPresence);
                                break;
                            default:
                                EventLogger.notifyEvent(14, 77, null);
                                Logger.log(Log.ERROR, "CommunicationController","POST_UPDATE_PRESENCE_STATUS failed");
                                break;
                        }
                    }
                    break;
                }
                break;
            }
        }
        // Reached for every event that did not return earlier, including ids this controller does
        // not handle.
        return 2;

    }

    /*
        Initiate connection to server with given user name
        @param userName, active user name
     */
    public void connectToServer(String userName) {
        Logger.log(Log.DEBUG, "CommunicationController", "connectToServer called by : " + userName );

        // Reads the field directly, so a configuration cached in settings is not consulted here.
        // When the field is null, the login is deferred until the 9101 result stores a
        // configuration and runs autoLogin.
        if (serverConfiguration == null) {
            fetchServerConfig();
            loginPending = true;
            return;
        }

        // Network tracking is reset and the periodic log task restarted before each connect
        // attempt.
        initNetworkStatus();
        // Uses the chat server part of the configuration with the given name. Event 11 on channel
        // 15 follows once connect returns.
        ChatServerConnection.getInstance().connect(serverConfiguration.getChatServerConfiguration(), userName);
        EventLogger.notifyEvent(15, 11, null);
    }

    /*
        Do Generic Client Disconnection Operation
     */
    public void disconnectFromServer() {
        // Clearing the persisted flag and user name stops a later autoLogin from reconnecting. The
        // GCM flag is cleared so the token is treated as not yet sent.
        SettingsManager.getInstance().putBoolean("USER_LOGGED_IN", false);
        SettingsManager.getInstance().putString("CHAT_SERVER_USER_NAME", "");
        UserSessionManager.getInstance().setUserName(null);
        SettingsManager.getInstance().putBoolean("SENT_GCM_TOKEN_TO_SERVER", false);
        ChatServerConnection.getInstance().disconnect();

        // Topic changes run on a background handler and only when a device token exists. Closed
        // topics are removed before open topics are added.
        new BackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                //Disconnect GCM Notification/Message
                if (GcmController.getInstance().getDeviceToken() != null) {
                    GcmController.getInstance().unsubscribeClosedTopics();
                    GcmController.getInstance().subscribeOpenTopics();
                }
            }
        });

        Logger.log(Log.DEBUG, "CommunicationController", "disconnectFromServer: Client Disconnected");
    }

    /*
        start download
     */
    public void startDownload(long fileSize, long fileDurationMs, String type, String targetFile, TransferListener transferListener) {
        // Unlike uploads, the tracked item keeps the target path, and -1 again means no transfer
        // was started.
        int id = S3FileTransferHelper.getInstance().downloadFile( type, targetFile, transferListener);

        if (id != -1) {
            S3FileTransferHelper.getInstance().getTransferStates().put(id, new ItemInfo(fileSize, fileDurationMs, targetFile));
        }

    }

    public void extendSession(long trnSessionId, long trnSessionExtendDuration) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // The duration is given in ms and sent as whole minutes using integer division. For
        // example, 90000 becomes "1" and 30000 becomes "0". The result is handled under 9115.
        HashMap<String, String> data = JsonUtils.toMap(new String[]{"sessionId", "sessionExtendDuration"}, new String[]{"" + trnSessionId, "" + trnSessionExtendDuration/(60*1000)});
        String requestStr = JsonUtils.toJson(data);
        WebServiceHelper.post(DeviceApi.POST_SESSION_EXTEND.getUrl(), requestStr, headers, 9115, false);
    }

    /*
        Fetch Chat Request Configuration from Server
     */
    public void fetchChatRequestConfig() {
        // Only standard users fetch this config. For others the call does nothing, and no 9131
        // event follows.
        if ( UtterApp.isStandardUser ) {
            WebServiceHelper.get(DeviceApi.GET_CHAT_REQUEST_CONFIG.getUrl(), null, null, 9131, false);
        }
    }

    /*
        Return Server Configuration object
     */
    public ServerConfiguration getServerConfiguration() {

        // Lazily restores the configuration from the persisted JSON and initialises the S3 helper,
        // as setServerConfiguration does. An empty stored string leaves the result null.
        if ( serverConfiguration == null ) {
            String serverConfig = SettingsManager.getInstance().getString("SERVER_CONFIG", "");

            if ( !StringUtils.isEmpty(serverConfig)) {
                serverConfiguration = JsonUtils.fromJson(serverConfig, ServerConfiguration.class);
                S3FileTransferHelper.getInstance().initTransferUtility();
            }
        }

        return serverConfiguration;
    }

    public ConnectionState getConnectionState() {
        // This reflects NetworkUtils.isConnected() only, not the type tracked in lastNetworkType.
        return NetworkUtils.isConnected() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    public PresenceStatus getPresenceStatus() {
        // Same ordinal lookup as autoLogin: the stored int indexes values(), with AVAILABLE as the
        // default.
        return PresenceStatus.values()[SettingsManager.getInstance().getInt("USER_PRESENCE_STATUS", PresenceStatus.AVAILABLE.ordinal())];
    }
    /*
        Fetch Server Configuration from Server
     */
    public void fetchServerConfig() {


        // The selected country index must be valid for the list returned by getCountries, or get
        // throws. A null ISO code is sent as an empty string.
        String countryISOCode = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex()).getISOCode();
        if ( countryISOCode == null ) {
            countryISOCode = "";
        }

        HashMap<String, String> data = JsonUtils.toSingleEntryMap("countryISOCode", countryISOCode);
        String requestStr = JsonUtils.toJson(data);
        // This request is sent with no headers, unlike the other posts here, and its result is
        // handled under 9101.
        WebServiceHelper.post(DeviceApi.GET_SERVER_CONFIG.getUrl(), requestStr, null, 9101, false);
    }

    public void translateText(HashMap<String, Object> data) {

        // The caller's map is handed to WebServiceHelper.get unchanged, and the result is handled
        // under 9108.
        WebServiceHelper.get(ExternalUrls.GET_GOOGLE_TRANSLATE_API_URL.getUrl(), data, null, 9108, false);
    }

    public void fetchUserProfile(String userName) {
        // Null or blank names send nothing, so no 9132 event follows.
        if (StringUtils.isNotBlank(userName)) {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            String requestStr = JsonUtils.toJson(JsonUtils.toSingleEntryMap("userName", userName));
            WebServiceHelper.post(DeviceApi.POST_USER_PROFILE.getUrl(), requestStr, headers, 9132, false);
        }
    }

    /*
        Checks the status of connection (connected/ disconnected)
        and propagates the information.
    */
    /*
    connection status conditions that may occur
    1. initially connected
    2. disconnected
    3. same connection type connected again
    4. different connection type connected
    */
    public void checkNetworkStatus() {

        /*
            Get the current connectivity manager and check the network status
         */
        ConnectivityManager connManager = (ConnectivityManager) UtterApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo can return null, which counts as not connected.
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());

        // "Was connected" is derived only from the stored type, so it is false after a disconnect
        // reset or an initNetworkStatus with no active network.
        boolean wasConnected = (lastNetworkType != -1);

        // When neither connected now nor before, none of the three branches run and nothing is
        // logged or notified.
        if (wasConnected && isConnected == false) {
            //if a disconnection occurred
            Logger.log(Log.DEBUG, "CommunicationController", "we got disconnected");
            notifyConnectionState(ConnectionState.DISCONNECTED);
            // The disconnect log records the subtype of the network just lost, before the fields
            // are reset below.
            ConnectivityLogManager.getInstance().insertLog(new ConnectivityLog(System.currentTimeMillis(), ConnectivityLog.ConnectionMedium.CONN_MEDIUM_INTERNET, lastNetworkSubtype, ConnectivityLog.ConnectionStatus.CONN_STATUS_DISCONNECTED));
            // reset values so that when a new connection (reconnection) is detected, it correctly detects inside if (connected)
            lastNetworkType = -1;
            lastNetworkSubtype = -1;
        } else if (isConnected && activeNetwork.getType() != lastNetworkType) {
            //if we are connected and previously not (during this connection)
            Logger.log(Log.DEBUG, "CommunicationController", "we got (re)connected: " + activeNetwork.toString());

            notifyConnectionState(ConnectionState.CONNECTED);
            lastNetworkType = activeNetwork.getType();
            lastNetworkSubtype = activeNetwork.getSubtype();
            ConnectivityLogManager.getInstance().insertLog(new ConnectivityLog(System.currentTimeMillis(), ConnectivityLog.ConnectionMedium.CONN_MEDIUM_INTERNET, lastNetworkSubtype, ConnectivityLog.ConnectionStatus.CONN_STATUS_CONNECTED));
        } else if (isConnected && activeNetwork.getType() == lastNetworkType) {

            //if we are connected and previously connected (during this connection)

            Logger.log(Log.DEBUG, "CommunicationController", "we stay connected, we confirm the connectivity by re-logging");

            notifyConnectionState(ConnectionState.CONNECTED);
            ConnectivityLogManager.getInstance().insertLog(new ConnectivityLog(System.currentTimeMillis(), ConnectivityLog.ConnectionMedium.CONN_MEDIUM_INTERNET, lastNetworkSubtype, ConnectivityLog.ConnectionStatus.CONN_STATUS_RECONNECTED));

        }

    }

    /*
        Initialization of network status and of the connectivity log task
     */
    public void initNetworkStatus() {
        // Re-seeds the tracked type from the current network and (re)starts the periodic log task.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) UtterApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        // The type is reset unconditionally. The subtype keeps its earlier value when no network
        // is connected.
        lastNetworkType = -1;
        if (activeNetwork != null) {
            Logger.log(Log.DEBUG, "CommunicationController", "Init: ACTIVE NetworkInfo: " + activeNetwork.toString());
            if (activeNetwork.isConnected()) {
                lastNetworkType = activeNetwork.getType();
                lastNetworkSubtype = activeNetwork.getSubtype();
            }
        }
        Logger.log(Log.DEBUG, "CommunicationController", "initNetworkStatus currNetworkType -> " + lastNetworkType);
        Logger.log(Log.DEBUG, "CommunicationController", "initNetworkStatus currNetworkSubType -> " + lastNetworkSubtype);
        // Removing first keeps a single pending task even when connectToServer runs more than
        // once.
        uiHandler.removeCallbacks(connectivityCheckTask);
        uiHandler.postDelayed(connectivityCheckTask, checkIntervalMs);
    }

    public boolean isConnected() {
        // getConnectionState only yields CONNECTED or DISCONNECTED, so this is true exactly when
        // NetworkUtils reports a connection.
        ConnectionState state = getConnectionState();
        return state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTED;
    }

    /**
     * Turns a state into its event on channel 15: CONNECTING 74, RECONNECTED 70, CONNECTED 36,
     * DISCONNECTED 37. The device check at the top only fills a local variable and does not change
     * which event is sent.
     */
    public void notifyConnectionState(ConnectionState state) {
        ConnectionState currentState;
        if (NetworkUtils.isConnected()) {
            currentState = ConnectionState.CONNECTED;
        } else {
            currentState = ConnectionState.DISCONNECTED;
        }
        switch (state) {
            case CONNECTING:
                EventLogger.notifyEvent(15, 74, state);
                break;
            case RECONNECTED:
                EventLogger.notifyEvent(15, 70, state);
                break;
            case CONNECTED:
                //connected
                EventLogger.notifyEvent(15, 36, state);
                break;
            case DISCONNECTED:
                //disconnected
                EventLogger.notifyEvent(15, 37, state);
                break;
        }
    }

    /**
     * The caller's string is sent as the body as-is, queued under id 9112.
     */
    public void acknowledgeSession(String sessionDataStr) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        WebServiceHelper.postQueued(DeviceApi.POST_SESSION_ACK.getUrl(), sessionDataStr, headers, 9112, false);
    }


    /**
     * Job queue that starts its consumers when NetworkUtils reports a connection and stops them
     * otherwise, after the base class has processed the change.
     */
    private static class CommJobManagerImpl extends JobManager {
        public CommJobManagerImpl(Configuration configuration) {
            super(UtterApp.appContext, configuration);
        }

        @Override
        public void onNetworkChange(boolean isNetworkConnected) {
            // The superclass runs first. The branch below follows
            // NetworkUtils.isConnected(), not the isNetworkConnected argument, which is
            // only logged.
            super.onNetworkChange(isNetworkConnected);
            if (NetworkUtils.isConnected()) {
                start();
                Logger.log(Log.DEBUG, "CommJobManager", "onNetworkChange : " + isNetworkConnected + " : starting");
            } else {
                stop();
                Logger.log(Log.DEBUG, "CommJobManager", "onNetworkChange : " + isNetworkConnected + " : stopping");
            }
        }
    }

    /**
     * Feeds connectivity broadcasts to the job queue. It registers a receiver for
     * CONNECTIVITY_CHANGE on the application context as soon as it is constructed, and the queue
     * supplies its listener through setListener.
     */
    private static class NetworkChangeReceiver implements NetworkUtil, NetworkEventProvider {
        private NetworkEventProvider.Listener listener;


        public NetworkChangeReceiver(Context ctx) {

            ctx.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    // Broadcasts that arrive before a listener is set are dropped, not queued.
                    if (listener == null) {
                        return;
                    }
                    BackgroundHandler backgroundHandler = new BackgroundHandler();
                    backgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener field is read when the runnable runs, and the state
                            // passed on comes from NetworkUtils, not from the broadcast intent.
                            listener.onNetworkChange(NetworkChangeReceiver.this.isConnected(context));
                        }
                    });
                }
            }, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        @Override
        public void setListener(NetworkEventProvider.Listener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isConnected(Context context) {
            // The passed context is ignored, and the answer always comes from
            // NetworkUtils.isConnected().
            return NetworkUtils.isConnected();
        }
    }

}
