/*
 * Coordinates a user's live chat: it opens the right chat screen, stamps and sends messages, moves
 * chat media to and from S3, and turns event-bus results into screen events. It is one eagerly
 * built singleton that subscribes itself to three EventCenter channels, and eventNotify routes
 * incoming codes such as push notifications and the create-chat web response. Message and media
 * traffic is delegated to LiveChatCommunicationController, using either this controller's current
 * LiveChat or the public video chat's current chat. Media transfers are tracked in
 * S3FileTransferHelper's shared map of TransferTask keyed by transfer id; the upload and download
 * listeners look tasks up there, update the message's media status and drop the entries
 * afterwards. The rest are stateless helpers for profanity checks, timestamp labels and a
 * word-level diff between a message and its corrected form.
 */
package com.dordavia.sling.controller;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.ChatApi;
import com.dordavia.sling.api.LiveChatCommunicationController;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequestBuilder;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.DeviceNotification;
import com.dordavia.sling.model.LiveChatServerConfiguration;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.NewLiveChatRequest;
import com.dordavia.sling.model.Response;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.ui.livechat.ScrLiveChatConversation;
import com.dordavia.sling.ui.livechat.ScrLiveChatHomeScreen;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.NotificationCanceller;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.TransferTask;
import com.dordavia.sling.util.UiUtils;

import com.google.firebase.database.Query;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Holds process-wide chat state; every caller goes through getInstance(), since the constructor is
 * private.
 */
public class LiveChatController implements EventListener {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static String TAG = "LiveChatController";
    /**
     * Created when the class is first loaded, so the event channels are subscribed as soon as
     * anything touches this controller.
     */
    private static final LiveChatController INSTANCE = new LiveChatController();
    /**
     * Current live chat, set by setLiveChat or by a 200/409 create-chat response and cleared by
     * clearLiveChat; resolveLiveChat(true) returns it, so uploads, downloads and getChatReference
     * need it non-null when working on a live chat.
     */
    private LiveChat liveChat;
    /**
     * Tri-state cache for isLiveChatActive: -1 means not yet read from settings, otherwise 1 for
     * active and 0 for inactive.
     */
    private int liveChatActive = -1;
    /**
     * One listener instance serves all uploads and tells them apart by the transfer id passed to
     * its callbacks.
     */
    private UploadListener uploadListener;
    private DownloadListener downloadListener;
    /**
     * Read by eventNotify before showing a chat notification; onConversationOpened and
     * onConversationClosed toggle it.
     */
    public static boolean showNotifications = true;

    private LiveChatController() {
        // Registration happens before the listeners exist; that is fine because eventNotify never
        // touches them.
        registerEventListeners();
        uploadListener = new UploadListener();
        downloadListener = new DownloadListener();
    }

    private void registerEventListeners() {
        // All three channels use the same priority value of 1000.
        EventCenter.getInstance().getChannel(19).register(this, 1000);
        EventCenter.getInstance().getChannel(3).register(this, 1000);
        EventCenter.getInstance().getChannel(7).register(this, 1000);
    }

    public static LiveChatController getInstance() {
        return INSTANCE;
    }

    public boolean isFirebaseAuthorised() {
        // Defaults to false when the flag has never been stored.
        return SettingsManager.getInstance().getBoolean("IS_FIREBASE_AUTHORISED", false);
    }

    public boolean isWordCorrectionEnabled() {
        // Boolean.parseBoolean gives true only for the text "true" in any case; any other value,
        // or an exception from the remote config lookup, ends in false.
        try {
            return Boolean.parseBoolean(RemoteConfigController.getInstance().getString("is_feat_word_correction_enabled"));
        } catch (Exception ignored) {

        }
        return false;

    }

    /**
     * The return value is the same as isLiveChatActive().
     */
    public boolean isLiveChatEnabled() {
        if (isLiveChatActive()) {
            return true;
        }
        isUtterLiveChatEnabled();
        return false;
    }

    public boolean isLiveChatHistoryAvailable() {
        return UserSettings.getInstance().isLiveChatHistoryAvailable();
    }

    public boolean isUtterLiveChatEnabled() {
        return CatalogueController.getInstance().isUtterLiveChatEnabled();
    }

    /**
     * Offline callers get a toast and nothing opens; otherwise the outcome depends on whether a
     * chat is active or the call came from the chatbot.
     */
    public void openLiveChat(final Context context, String topicId, String sourceScreen, String sourceLabel) {
        if (!NetworkUtils.isConnected()) {
            UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
            return;
        }

        // The chatbot label must match exactly; with it a new conversation is launched even when
        // no chat is active.
        if (!isLiveChatEnabled() // live chat not enabled
                && !"Utter live chat from chatbot".equals(sourceLabel)) // chat not started from the chatbot
        {
            // Without an active chat the user sees the conversation screen if history exists, else
            // the live chat home screen.
            if (isLiveChatHistoryAvailable()) {
                ScrLiveChatConversation.launch(context, false, null, null, null);
            } else {
                ScrLiveChatHomeScreen.start(context);
            }
        } else {
            // Only this branch logs a chat start, and it passes the topic and source screen to the
            // conversation screen.
            ScrLiveChatConversation.launch(context, true, null, topicId, sourceScreen);

            FirebaseStorylineController.getInstance().logLiveChatStarted(context, topicId,
                    sourceLabel);
        }
    }

    public void clearSession() {
        // The private chat listener is removed before the chat reference is dropped.
        removePrivateChatListener();
        clearLiveChat();
    }

    public void clearLiveChat() {
        liveChat = null;
    }

    /**
     * Decides whether a message's media must be uploaded or downloaded, based on whether the local
     * file exists and on the message's media status. Media status 1 is the value a failed upload
     * writes back and 3 is what a completed upload writes, so a local file with status 1 is
     * re-uploaded and a missing file with status 3 is downloaded; every other combination does
     * nothing.
     */
    public void fetchChatMedia(final int source, boolean isLiveChat, LiveChatConversation filteredConversation) {

        String mediaId = filteredConversation.getId();

        // Offline, the screen is told through event 68 on channel 8 and no file is checked.
        if (!NetworkUtils.isConnected()) {
            EventLogger.notifyEvent(8, 68, null);
            return;
        }

        String mediaPath = filteredConversation.getMediaPath();
        // Own messages live in the SENT folder and received ones in RECEIVED, so the same media
        // path maps to different local files per sender.
        StoragePaths.FolderType fileDirectoryName = filteredConversation.isMine() ?
                StoragePaths.FolderType.SENT :
                StoragePaths.FolderType.RECEIVED;
        String filePath = StoragePaths.getMediaFilePath(fileDirectoryName, getInstance().getMediaType(filteredConversation.getType()), mediaPath);

        if (new File(filePath).exists()) { // local file available

            if (filteredConversation.getMediaStatus() == 1) {
                // check if file need to be uploaded
                String mediaRemotePath = S3FileTransferHelper.getInstance().getMediaFolder() + StoragePaths.getFileName(filteredConversation.getMediaPath());
                startUpload(source, isLiveChat, mediaId, filePath, mediaRemotePath);
            }

        } else { // file not available on device
            if (filteredConversation.getMediaStatus() == 3) {

                String remoteMediaPath = S3FileTransferHelper.getInstance().getMediaFolder() + mediaPath;

                // download remote file to local path
                startDownload(source, isLiveChat, mediaId, remoteMediaPath, filePath);
            }
        }

    }


    /**
     * The message arrives holding an absolute local path; the local copy in filePath is kept for
     * the upload while the message itself is sent carrying only the base name.
     */
    public void uploadMediaMessage(boolean isLiveChat, LiveChatConversation filteredConversation) {
        String filePath = filteredConversation.getMediaPath(); // will hold absolute file path
        String baseName = StoragePaths.getBaseName(filePath, true);
        filteredConversation.setMediaPath(baseName); // will hold file name only, post sending to firebase
        // The id returned by sendMessage becomes the TransferTask message id, which links later
        // upload callbacks to this message.
        String mediaId = sendMessage(isLiveChat, filteredConversation);
        int msgType = filteredConversation.getType();
        // Only these four message types carry media; other types are sent as plain messages with
        // no upload.
        if (msgType == 2 || msgType == 3
                || msgType == 4 || msgType == 5) {
            String fileName = filteredConversation.getMediaPath();
            String remoteFilePath = S3FileTransferHelper.getInstance().getMediaFolder() + fileName;
            // Source -1 marks uploads started here rather than from a screen-driven fetchChatMedia
            // call.
            startUpload(-1, isLiveChat, mediaId, filePath, remoteFilePath);
        }
    }

    /**
     * Stamps the sender's user name and display name before delegating; a current user must exist,
     * since its display name is read without a null check.
     */
    public String sendMessage(boolean isLiveChat, LiveChatConversation chatMessage) {
        chatMessage.setfromUser(UserSessionManager.getInstance().getUserName());
        chatMessage.setFdn(UserSessionManager.getInstance().getCurrentUser().getDisplayName());
        LiveChat tempChat = resolveLiveChat(isLiveChat);
        return LiveChatCommunicationController.getInstance().sendMessage(isLiveChat, chatMessage, tempChat);
    }

    /**
     * True picks this controller's live chat, false the public video chat's current chat; either
     * may be null.
     */
    private LiveChat resolveLiveChat(boolean isLiveChat) {
        return isLiveChat ? getLiveChat() : PublicVideoChatController.getInstance().getCurrentChat();
    }

    public void setLiveChat(LiveChat liveChat) {
        this.liveChat = liveChat;
    }

    /**
     * While the conversation is on screen its messages raise no notification.
     */
    public void onConversationOpened() {
        showNotifications = false;
    }

    /**
     * Lets eventNotify show chat notifications again.
     */
    public void onConversationClosed() {
        showNotifications = true;
    }

    /**
     * Updates the in-memory cache and persists it so isLiveChatActive survives a restart;
     * deactivating also removes the active-chat listener, and event 220 is sent in both cases.
     */
    public void setLiveChatActive(boolean isActive) {
        liveChatActive = isActive ? 1 : 0;
        SettingsManager.getInstance().putInt("IS_LIVE_CHAT_ACTIVE", liveChatActive);
        if (!isActive) {
            LiveChatCommunicationController.getInstance().removeActiveChatListener();
        }
        EventLogger.notifyEvent(8, 220, null);
    }

    public void setPresenceStatus(int presenceStatus) {
        // Stored locally first, so getPresenceStatus returns the new value even if the server
        // update fails.
        SettingsManager.getInstance().putInt("LIVE_CHAT_USER_PRESENCE_STATUS", presenceStatus);
        setPresenceOnServer(presenceStatus);
    }

    public void loadSentAudio() {

        // start recording
        String recordPath = StoragePaths.newMediaFilePath(StoragePaths.FolderType.SENT, StoragePaths.MediaType.AUDIO);
        MediaUtils.getInstance().startAudioRecording(recordPath);
    }


    public void listenPrivateChat() {
        // Passes the current chat as is, which may be null if none has been set.
        LiveChatCommunicationController.getInstance().listenPrivateChat(this.liveChat);
    }

    public void removePrivateChatListener() {
        LiveChatCommunicationController.getInstance().removePrivateChatListener();
    }

    public void sendTyping(String role, boolean isTyping) {
        // Typing updates are dropped when no live chat is set.
        if (this.liveChat != null) {
            LiveChatCommunicationController.getInstance().setTypingStatus(this.liveChat, role, isTyping);
        }
    }

    public void setPresenceOnServer(int presenceStatus) {
        LiveChatCommunicationController.getInstance().ensureLiveConnected(UserSessionManager.getInstance().getUserName(), true, presenceStatus);
    }

    public void registerUserPresence() {
        // Skipped entirely when nobody is signed in; otherwise sends the user's id, full name,
        // stored presence and device token.
        UtterUser currentUser = UserSessionManager.getInstance().getCurrentUser();
        if (currentUser != null) {
            String fcmId = GcmController.getInstance().getDeviceToken();
            LiveChatCommunicationController.getInstance().updateLearnerInfo(currentUser.getId(), currentUser.getFullName(), getPresenceStatus(), fcmId);
        }
    }

    /**
     * Maps upload transfer states to the handle* methods; a transfer id not in the task map is
     * ignored, which covers uploads not queued through startUpload and entries already removed.
     */
    class UploadListener implements TransferListener {

        @Override
        public void onStateChanged(final int id, TransferState transferState) {

            final S3FileTransferHelper transferHelper = S3FileTransferHelper.getInstance();

            switch (transferState) {

                case IN_PROGRESS:
                    TransferTask task = transferHelper.getTransferTasks().get(id);

                    if (task == null) return;
                    handleTransferStarted(task, true);
                    break;

                case COMPLETED:
                    task = transferHelper.getTransferTasks().get(id);

                    if (task == null) return;
                    handleUploadComplete(task);
                    // remove transfer from resource after status completed is processed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transferHelper.getTransferTasks().remove(id);
                        }
                    }, 2000);
                    break;

                case FAILED:
                case CANCELED:
                    task = transferHelper.getTransferTasks().get(id);

                    if (task == null) return;

                    handleTransferFailed(task, true);
                    // remove transfer from resource after status failed is processed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transferHelper.getTransferTasks().remove(id);
                        }
                    }, 2000);
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }


        @Override
        public void onError(int id, Exception ex) {
            // Errors are handled as failures, but the map entry is left in place; only
            // onStateChanged removes entries.
            TransferTask task = S3FileTransferHelper.getInstance().getTransferTasks().get(id);

            if (task == null) return;
            handleTransferFailed(task, true);
        }

    }

    /**
     * The resource path for an upload is the remote key, so for "folder/abc.jpg" the status update
     * carries "abc.jpg" as the media name along with status 3.
     */
    private void handleUploadComplete(TransferTask task) {
        String mediaPath = task.getResourcePath();
        String mediaZipFileName = new File(mediaPath).getName();
        Logger.log(Log.INFO, TAG, "handleMediaUploadComplete:  messageId " + task.getMessageId() + " resource " + task.getResourcePath());
        LiveChatCommunicationController.getInstance().updateMediaStatus(task.isLiveChat(),
                task.getChatId(), task.getMessageId(), 3, mediaZipFileName);

        // notify the live chat screen of the media upload status
        EventLogger.notifyEvent(8, 26, task.getSource());
    }


    /**
     * Same state mapping as uploads, but finished or failed downloads leave the task map at once
     * instead of after a delay.
     */
    class DownloadListener implements TransferListener {

        // Handles state changes for each download resource transfer
        @Override
        public void onStateChanged(int id, TransferState transferState) {

            final S3FileTransferHelper transferHelper = S3FileTransferHelper.getInstance();

            switch (transferState) {

                case IN_PROGRESS:
                    TransferTask task = transferHelper.getTransferTasks().get(id);
                    if (task == null) return;
                    handleTransferStarted(task, false);
                    break;

                case COMPLETED:
                    task = transferHelper.getTransferTasks().get(id);
                    if (task == null) return;
                    handleDownloadComplete(task);
                    transferHelper.getTransferTasks().remove(id);
                    break;

                case FAILED:
                case CANCELED:
                    task = transferHelper.getTransferTasks().get(id);
                    if (task == null) return;
                    handleTransferFailed(task, false);
                    transferHelper.getTransferTasks().remove(id);
                    break;
            }
        }


        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }


        @Override
        public void onError(int id, Exception ex) {
            TransferTask task = S3FileTransferHelper.getInstance().getTransferTasks().get(id);
            if (task == null) return;
            handleTransferFailed(task, false);
        }

    }

    /**
     * Downloads change no media status; only the screen is notified.
     */
    private void handleDownloadComplete(TransferTask task) {
        Logger.log(Log.INFO, TAG, "handleMediaDownloadComplete:  messageId " + task.getMessageId() + " resource " + task.getResourcePath());
        // notify the live chat screen of the media download status
        EventLogger.notifyEvent(8, 26, task.getSource());
    }

    /**
     * A failed upload writes status 1 back, which makes a later fetchChatMedia with the local file
     * present retry the upload; a failed download leaves the status alone.
     */
    private void handleTransferFailed(TransferTask task, boolean isUpload) {
        String direction = isUpload ? "uploading" : "downloading";
        Logger.log(Log.INFO, TAG, "handleMediaTransferFailed " + direction + ":  messageId " + task.getMessageId() + " resource " + task.getResourcePath());
        if (isUpload) {
            LiveChatCommunicationController.getInstance().updateMediaStatus(task.isLiveChat(),
                    task.getChatId(), task.getMessageId(), 1, null);
        }
        EventLogger.notifyEvent(8, 26, task.getSource());
    }

    /**
     * Uploads mark the message with status 2 while running; downloads only log.
     */
    private void handleTransferStarted(TransferTask task, boolean isUpload) {
        String direction = isUpload ? "uploading" : "downloading";
        Logger.log(Log.INFO, TAG, "handleMediaTransferStarted " + direction + ":  messageId " + task.getMessageId() + " resource " + task.getResourcePath());
        // only uploads report their progress to the chat
        if (isUpload) {
            LiveChatCommunicationController.getInstance().updateMediaStatus(task.isLiveChat(),
                    task.getChatId(), task.getMessageId(), 2, null);
            EventLogger.notifyEvent(8, 26, task.getSource());
        }
    }


    /**
     * Queues an S3 upload for a message unless any transfer, upload or download, is already
     * tracked for the same message id.
     */
    public void startUpload(final int source, boolean isLiveChat, String mediaId, String
            filePath, String remoteFilePath) {

        // skip if a transfer for the same message is already queued
        final HashMap<Integer, TransferTask> transferTasks = S3FileTransferHelper.getInstance().getTransferTasks();
        // The map is shared with downloads, so this linear scan also blocks an upload while a
        // download of the same message is pending.
        for (int key : transferTasks.keySet()) {
            if (transferTasks.get(key).getMessageId().equals(mediaId)) {
                Logger.log(8, TAG, "Upload already in progress");
                return;
            }
        }

        int uploadId = S3FileTransferHelper.getInstance().uploadFile(filePath, remoteFilePath, uploadListener, null);
        // A returned id of -1 leaves no task, so listener callbacks for it would find nothing.
        if (uploadId != -1) {
            // queue up upload task to be processed on started later
            TransferTask transferTask = new TransferTask(source, isLiveChat, mediaId, resolveLiveChat(isLiveChat).getId(), remoteFilePath);
            // The listeners look tasks up by this id, so any state reported before this put finds
            // no entry and is ignored.
            S3FileTransferHelper.getInstance().getTransferTasks().put(uploadId, transferTask);
        }
    }

    public void fetchUserChats() {
        UtterUser currentUser = UserSessionManager.getInstance().getCurrentUser();
        if (currentUser != null) {
            // Clears the stored FCM id for the signed-in user and does nothing when no user is
            // present.
            LiveChatCommunicationController.getInstance().clearFcmId(currentUser.getId());
        }
    }

    /**
     * Returns 2 for codes 24, 237 and 9186 and keeps the initial 3 for everything else, including
     * 273 and 239.
     */
    @Override
    public int eventNotify(int eventCode, Object eventObject) {
        int status = 3;

        switch (eventCode) {

            case 24:
                // Code 24 always carries a DeviceNotification.
                final DeviceNotification deviceNotification = (DeviceNotification) eventObject;

                // The notification is suppressed while a conversation is open, yet the event still
                // counts as handled.
                if (LiveChatController.showNotifications) {

                    Intent intent;

                    // Type 1 opens the splash screen; any other type opens the conversation screen
                    // flagged as arriving from a notification.
                    if (deviceNotification.getType() == 1) {

                        intent = new Intent(UtterApp.appContext, ScrSplash.class);

                    } else {

                        // intent to load the live chat
                        intent = new Intent(UtterApp.appContext, ScrLiveChatConversation.class);
                        intent.putExtra("EXTRA_ARRIVING_FROM_NOTIFICATION", true);
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // PendingIntent matching compares intent data, so a unique data Uri keeps each
                    // one-shot PendingIntent distinct even though every one uses request code
                    // 9999.
                    intent.setData(Uri.parse(String.valueOf(StringUtils.generateUniqueId()))); // Make the Intent unique so
                    // that it can be used multiple time.
                    int privateRequestCode = 9999;

                    PendingIntent pIntent;
                    // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE
                    // is added only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pIntent = PendingIntent.getActivity(UtterApp.appContext, privateRequestCode, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pIntent = PendingIntent.getActivity(UtterApp.appContext, privateRequestCode, intent,
                                PendingIntent.FLAG_ONE_SHOT);
                    }
                    // Every chat notification uses id 15001 with the title and text taken from the
                    // pushed notification.
                    NotificationCanceller.getInstance().showNotification(15001, deviceNotification.getContentTitle(),
                            deviceNotification.getContentText(), null, -1, true, pIntent);
                }

                status = 2;
                break;

            case 237:
                // Stores a flag only; nothing in this class reads it back.
                SettingsManager.getInstance().putBoolean("IS_FIREBASE_CHAT_REGISTERED", true);
                status = 2;
                break;

            case 273:
                // Presence is registered before listening for the active chat.
                registerUserPresence();
                LiveChatCommunicationController.getInstance().listenForActiveChat();
                break;

            case 239:
                String message = (String) eventObject;
                // A null payload is logged with a default message.
                if (message == null) message = "Chat fetch error";
                Logger.log(Log.DEBUG, TAG, message);
                break;

            // Code 9186 is the request code createLiveChat gives its builder, so this branch
            // handles the create-chat response.
            case 9186:
                status = 2;
                final WebServiceResult result = (WebServiceResult) eventObject;

                // A result type other than 0 means no usable response; screens get event 254
                // without a message.
                if (result.getType() != 0) {
                    // response not available - show error message
                    EventLogger.notifyEvent(8, 254, null);
                    break;
                }

                switch (result.getStatusCode()) {

                    case 200:

                        // 200 and 409 both store the chat from the body and start listening for it
                        // after 1500 ms; 200 then sends event 253, while 409 sends event 238
                        // carrying the chat.
                        LiveChat chat = JsonUtils.fromJson(result.getBody().toString(), LiveChat.class);
                        getInstance().setLiveChat(chat);
                        // The listener starts on a BackgroundHandler after a 1500 ms delay, not on
                        // this call's thread.
                        new BackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LiveChatCommunicationController.getInstance().listenForActiveChat();
                            }
                        }
                                , 1500);
                        EventLogger.notifyEvent(8, 253, null);
                        break;

                    case 409:

                        chat = JsonUtils.fromJson(result.getBody().toString(), LiveChat.class);
                        getInstance().setLiveChat(chat);
                        new BackgroundHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LiveChatCommunicationController.getInstance().listenForActiveChat();
                            }
                        }, 1500);
                        EventLogger.notifyEvent(8, 238, chat);

                        break;

                    case 400:

                        Response response = JsonUtils.fromJson(result.getBody().toString(), Response.class);
                        // When the body does not parse into a Response, the generic error string
                        // is sent instead.
                        String errorMsg = response != null ? response.getErrorMessage()
                                : UtterApp.appContext.getString(R.string.msg_something_went_wrong);

                        EventLogger.notifyEvent(8, 254, errorMsg);
                        break;

                    case 423:

                        response = JsonUtils.fromJson(result.getBody().toString(), Response.class);
                        // 423 uses the same message fallback as 400 but reports it as event 255.
                        EventLogger.notifyEvent(8, 255, response != null ? response.getErrorMessage()
                                : UtterApp.appContext.getString(R.string.msg_something_went_wrong));
                        break;

                    default:

                        // Any other status code gets event 254 with no message.
                        EventLogger.notifyEvent(8, 254, null);
                        break;
                }
                break;
        }

        return status;
    }

    /**
     * Splits on single spaces, lowercases each word and looks for an exact match in the resource
     * list; "Hello  BAD" gives ["Hello", "", "BAD"], the empty token is skipped and "bad" is
     * compared. Punctuation stays attached, so "bad," does not match, and list entries must be
     * lowercase to ever match.
     */
    public boolean containsProfanity(final Context context, String input) {
        // The word list is loaded from resources on every call.
        final String[] splitProfaneBadWords = context.getResources().getStringArray(R.array.profane_words_list);

        ArrayList<String> profaneBadWordsList = new ArrayList<>(Arrays.asList(splitProfaneBadWords));

        String[] messageWords = input.split(" ");

        for (String currentWord : messageWords) {
            if (!currentWord.isEmpty() && profaneBadWordsList.contains(currentWord.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the create-chat request as a PUT whose JSON body holds the user name, first message,
     * bot flag, the fixed label "Talk to an expert", tags, chat type and topic; the answer arrives
     * later through eventNotify code 9186.
     */
    public void createLiveChat(LiveChatConversation msg, boolean botFirstMsg, ArrayList<String> conversationTags, String chatType, String topicId) {
        msg.setfromUser(UserSessionManager.getInstance().getUserName());

        NewLiveChatRequest liveChatRequest = new NewLiveChatRequest(UserSessionManager.getInstance().getUserName(), msg, botFirstMsg, "Talk to an expert", conversationTags, chatType, topicId);

        final HashMap<String, String> headerProperties = new HashMap<String, String>();
        headerProperties.put("Content-Type", "application/json");

        LiveChatServerConfigurations chatServerConfiguration = AppConfigurationController.getInstance().getLiveChatConfiguration();
        if (chatServerConfiguration != null) {
            LiveChatServerConfiguration liveConfiguration = chatServerConfiguration.getLive();
            // The API key and version 3 headers are sent only when the live configuration exists
            // and its key is not blank.
            if (liveConfiguration != null && StringUtils.isNotBlank(liveConfiguration.getxApiKey())) {
                headerProperties.put("x-api-key", liveConfiguration.getxApiKey());
                headerProperties.put("x-api-version", "3");
            }
        }

        final WebServiceRequestBuilder builder = new WebServiceRequestBuilder(9186, ChatApi.POST_CREATE_LIVE_CHAT.getUrl(),
                WebServiceRequestBuilder.HttpMethod.PUT);
        builder.setHeaders(headerProperties);
        builder.setBody(JsonUtils.toJson(liveChatRequest));
        builder.setVerbose(true);

        WebServiceHelper.execute(builder.build());

    }


    /**
     * Mirrors startUpload: it is skipped when any tracked transfer has the same message id, and
     * the task stores the local target path as its resource path.
     */
    public void startDownload(final int source, boolean isLiveChat, String messageId, String remoteFile, String targetFilePath) {

        // skip if a transfer for the same message is already queued
        final HashMap<Integer, TransferTask> transferTasks = S3FileTransferHelper.getInstance().getTransferTasks();
        for (int key : transferTasks.keySet()) {
            if (transferTasks.get(key).getMessageId().equals(messageId)) {
                Logger.log(8, TAG, "Download already in progress");
                return;
            }
        }

        int downloadId = S3FileTransferHelper.getInstance().downloadFile(remoteFile, targetFilePath, downloadListener);
        if (downloadId != -1) {
            // queue up download task to be processed on started later
            TransferTask transferTask = new TransferTask(source, isLiveChat, messageId, resolveLiveChat(isLiveChat).getId(), targetFilePath);
            // Same map as the duplicate check above, keyed by the download id the listener
            // receives.
            transferTasks.put(downloadId, transferTask);
        }

    }

    public void sendChatStatus(boolean isLiveChatActive, String chatId) {
        String uid = UserSessionManager.getInstance().getUserName();
        // An active chat is loaded by user name alone; otherwise the archived chat is loaded by
        // user name and chat id.
        if (isLiveChatActive) {
            LiveChatCommunicationController.getInstance().loadActiveChat(uid);
        } else {
            LiveChatCommunicationController.getInstance().loadArchiveChat(uid, chatId);
        }
    }

    public void loadChatHistory(String learnerId) {
        LiveChatCommunicationController.getInstance().loadChatHistory(learnerId);
    }


    /**
     * diff is now minus the timestamp in milliseconds. Only -10 to 0 ms gives "just now"; for
     * example 5,000 ms ago falls to the next branch and shows a clock time such as "3:05 PM".
     */
    public String formatChatTimestamp(Context context, long targetTs) {

        long diff = System.currentTimeMillis() - targetTs;
        String timeStamp;
        if (diff >= -10 && diff < 1) {
            timeStamp = context.getString(R.string.lbl_just_now);
        } else if (diff <= 86400000L) {
            timeStamp = TimeUtils.formatMillis("h:mm aa", targetTs);
        } else {
            timeStamp = TimeUtils.formatMillis("MMM dd, yyyy", targetTs);
        }

        return timeStamp;
    }

    // pass time in millis and get relative time string
    public String formatRelativeTime(Context context, long timeMillis) {
        // The full date is the default, kept for anything older than 7 days.
        String targetTimeStamp = TimeUtils.formatMillis("MMM dd, yyyy", timeMillis);
        long diffMillis = System.currentTimeMillis() - timeMillis;

        // Zero or negative differences, meaning now or the future, read as "just now".
        if (diffMillis < 1) {
            targetTimeStamp = context.getString(R.string.lbl_just_now);
        } else if (diffMillis <= 3600000L) {
            // Integer division floors, so 90,000 ms gives 1 minute and 59,000 ms gives 0, which
            // reads as "just now".
            int mins = (int) (diffMillis / 60000L);
            if (mins < 1) {
                targetTimeStamp = context.getString(R.string.lbl_just_now);
            } else {
                targetTimeStamp = context.getResources().getQuantityString(R.plurals.lbl_plurals_mins, mins, mins);
            }
        } else if (diffMillis <= 86400000L) {
            // For example 7,200,000 ms gives 2 hours; just over one hour gives 1.
            int hrs = (int) (diffMillis / 3600000L);
            targetTimeStamp = context.getResources().getQuantityString(R.plurals.lbl_plurals_hours, hrs, hrs);
        } else if (diffMillis <= 172800000L) {
            // More than 24 and up to 48 hours reads as yesterday.
            targetTimeStamp = context.getString(R.string.lbl_yesterday);
        } else if (diffMillis <= 604800000L) {
            // For example 259,200,000 ms gives 3 days; this branch covers more than 2 and up to 7
            // days.
            int days = (int) (diffMillis / 86400000L);
            targetTimeStamp = context.getResources().getQuantityString(R.plurals.lbl_plurals_days, days, days);
        }

        return targetTimeStamp;
    }

    public Query getChatReference(boolean isLiveChat, boolean added) {
        // The chat must be non-null, since its id is read directly.
        LiveChat chat = resolveLiveChat(isLiveChat);
        return LiveChatCommunicationController.getInstance().getCreationTimestampRef(isLiveChat, added, chat.getId());
    }

    public ArrayList<ArrayMap<String, Object>> diffWordSequences(String originalMsg, String correctedMsg) {

        String[] originalWords = originalMsg.trim().split("\\s+");
        String[] correctedWords = correctedMsg.trim().split("\\s+");
        // Common words are consumed as they are matched, so a repeated original word is kept only
        // as often as it appears in the corrected text; for "the cat the" against "the cat" the
        // last "the" is reported as removed.
        ArrayList<String> commonWords = findCommonWords(originalMsg, correctedMsg);

        ArrayList<ArrayMap<String, Object>> diffList = new ArrayList<ArrayMap<String, Object>>(correctedWords.length);

        int inputWordCount = 0;
        int correctedWordCount = 0;

        // states: 1 = added, 2 = removed, 3 = remained
        while (inputWordCount < originalWords.length) {
            if (commonWords.contains(originalWords[inputWordCount])) {
                if (!originalWords[inputWordCount].equals(correctedWords[correctedWordCount])) {

                    // Corrected words are emitted as added until the matching word is reached; a
                    // skipped word that was also common is removed from the list so its later copy
                    // in the original counts as removed.
                    while (!correctedWords[correctedWordCount].equals(originalWords[inputWordCount])) {
                        if (commonWords.contains(correctedWords[correctedWordCount])) {
                            commonWords.remove(correctedWords[correctedWordCount]);
                        }
                        ArrayMap<String, Object> added = new ArrayMap<>();
                        added.put("KEY_WORD", correctedWords[correctedWordCount]);
                        added.put("KEY_STATE", 1);
                        diffList.add(added);
                        correctedWordCount++;
                    }

                    ArrayMap<String, Object> remained = new ArrayMap<>();
                    remained.put("KEY_WORD", originalWords[inputWordCount]);
                    remained.put("KEY_STATE", 3);
                    diffList.add(remained);
                    commonWords.remove(correctedWords[correctedWordCount]);
                    correctedWordCount++;

                } else {
                    ArrayMap<String, Object> remained = new ArrayMap<>();
                    remained.put("KEY_WORD", originalWords[inputWordCount]);
                    remained.put("KEY_STATE", 3);
                    diffList.add(remained);
                    commonWords.remove(correctedWords[correctedWordCount]);
                    correctedWordCount++;
                }
            } else {
                ArrayMap<String, Object> removed = new ArrayMap<>();
                removed.put("KEY_WORD", originalWords[inputWordCount]);
                removed.put("KEY_STATE", 2);
                diffList.add(removed);
            }
            inputWordCount++;
        }

        // Corrected words left after the original is exhausted are all added words.
        while (correctedWordCount < correctedWords.length) {
            ArrayMap<String, Object> added = new ArrayMap<>();
            added.put("KEY_WORD", correctedWords[correctedWordCount]);
            added.put("KEY_STATE", 1);
            diffList.add(added);
            correctedWordCount++;
        }
        return diffList;
    }

    /**
     * Returns the tokens of the second string that also occur in the first, in the second string's
     * order, matched case-sensitively on single-space splits; "a b b" against "b c b" gives ["b",
     * "b"].
     */
    public ArrayList<String> findCommonWords(String enteredPhrase, String correctedWord) {
        ArrayList<String> originalList = new ArrayList<>();
        final ArrayList<String> commonList = new ArrayList<>();

        StringTokenizer tokenizer = new StringTokenizer(enteredPhrase, " ");

        while (tokenizer.hasMoreTokens()) {
            originalList.add(tokenizer.nextToken());
        }

        tokenizer = new StringTokenizer(correctedWord, " ");

        while (tokenizer.hasMoreTokens()) {
            String temp = tokenizer.nextToken();
            if (originalList.contains(temp)) {
                commonList.add(temp);
            }
        }

        return commonList;
    }


    public LiveChat getLiveChat() {
        return liveChat;
    }

    public boolean isLiveChatActive() {
        // Settings are read only on the first call, and setLiveChatActive replaces the cached
        // value afterwards.
        if (liveChatActive == -1) {
            liveChatActive = SettingsManager.getInstance().getInt("IS_LIVE_CHAT_ACTIVE", 0);
        }
        return liveChatActive == 1;
    }

    public StoragePaths.MediaType getMediaType(int type) {
        // Types other than 2, 3 and 4, including media type 5, fall back to IMAGE.
        StoragePaths.MediaType mediaType = StoragePaths.MediaType.IMAGE;
        if (type == 2) {
            mediaType = StoragePaths.MediaType.AUDIO;

        } else if (type == 3) {
            mediaType = StoragePaths.MediaType.IMAGE;

        } else if (type == 4) {
            mediaType = StoragePaths.MediaType.VIDEO;
        }

        return mediaType;
    }

    /**
     * Uses the same thresholds as formatRelativeTime, but with lowercase "just now", an "ago"
     * format around the minute, hour and day counts, and an "on" format around the date for
     * anything older than 7 days; "yesterday" is not wrapped.
     */
    public String formatRelativeTimeAgo(Context context, long timestampMillis) {
        String targetTimeStamp = TimeUtils.formatMillis("MMM dd, yyyy", timestampMillis);

        long diffMillis = System.currentTimeMillis() - timestampMillis;

        if (diffMillis < 1) {
            targetTimeStamp = context.getString(R.string.lbl_just_now_small_case);
        } else if (diffMillis <= 3600000L) {
            int mins = (int) (diffMillis / 60000L);

            if (mins < 1) {
                targetTimeStamp = context.getString(R.string.lbl_just_now_small_case);
            } else {
                String prefix = context.getResources().getQuantityString(R.plurals.lbl_plurals_mins, mins, mins);
                targetTimeStamp = String.format(context.getString(R.string.lbl_relative_time_postfix_ago), prefix);
            }
        } else if (diffMillis <= 86400000L) {
            int hrs = (int) (diffMillis / 3600000L);
            String prefix = context.getResources().getQuantityString(R.plurals.lbl_plurals_hours, hrs, hrs);
            targetTimeStamp = String.format(context.getString(R.string.lbl_relative_time_postfix_ago), prefix);

        } else if (diffMillis <= 172800000L) {
            targetTimeStamp = context.getString(R.string.lbl_yesterday);
        } else if (diffMillis <= 604800000L) {
            int days = (int) (diffMillis / 86400000L);
            String prefix = context.getResources().getQuantityString(R.plurals.lbl_plurals_days, days, days);
            targetTimeStamp = String.format(context.getString(R.string.lbl_relative_time_postfix_ago), prefix);
        } else {
            targetTimeStamp = String.format(context.getString(R.string.lbl_relative_time_prefix_on), targetTimeStamp);
        }
        return targetTimeStamp;
    }


    /**
     * Shows the typing message when at least one tutor entry is true; a null or empty map, or all
     * entries false, gives the expert label.
     */
    public String getTypingText(Context context, LiveChat chat) {
        HashMap<String, Boolean> typingStatuses = chat.getTypingTutors();
        String typingTxt = context.getString(R.string.utter_expert);
        if (typingStatuses != null && !typingStatuses.isEmpty()) {
            int typingCount = 0;

            for (String role : typingStatuses.keySet()) {

                Boolean status = typingStatuses.get(role);
                if (status) {
                    typingCount++;
                }
            }

            if (typingCount > 0) {
                typingTxt = context.getString(R.string.msg_tutor_typing);
            } else {
                typingTxt = context.getString(R.string.utter_expert);
            }
        }
        return typingTxt;
    }

    public int getPresenceStatus() {
        // Defaults to 3 when no presence has been stored.
        return SettingsManager.getInstance().getInt("LIVE_CHAT_USER_PRESENCE_STATUS", 3);
    }
}
