/*
 * Keeps the app-wide list of public video chats for the user's group and tracks the chat the user
 * is in. The list is kept in memory and also saved in settings under one key.
 * fetchChatListAndNotify sends a GET request with id 9191. Its reply comes back through
 * eventNotify to handleListResponse, which parses, sorts, saves and caches the list, reschedules
 * upcoming-chat reminders and raises a logger event telling whether any chats were found.
 * updateChat, removeChat and clearCachedList keep the map and the saved response in step. Joining,
 * leaving and sending messages for currentChat are passed to LiveChatCommunicationController.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.ChatApi;
import com.dordavia.sling.api.LiveChatCommunicationController;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequestBuilder;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.model.LiveChatServerConfiguration;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.model.livechat.publicvideochat.RespGetPublicVideoChatList;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.livechat.publicvideochat.ScrPublicVideoChatConversation;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.CatalogueDeepLinks;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.NotificationCanceller;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StringUtils;

import core.framework.app.events.EventCenter;
import core.framework.common.logging.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PublicVideoChatController implements core.framework.app.events.EventListener {
    /**
     * Created eagerly when the class loads, so event registration and restoring the saved list
     * happen before getInstance first returns.
     */
    private static final PublicVideoChatController instance = new PublicVideoChatController();
    private static final String TAG = "PublicVideoChatController";
    /**
     * Chats keyed by id. cacheChats rebuilds the whole map from a list response, and updateChat
     * and removeChat edit one entry at a time. HashMap order is undefined, so getChatList sorts a
     * copy.
     */
    private HashMap<String, PublicVideoChat> chatsById = new HashMap<>();
    private PublicVideoChat currentChat;
    /**
     * True only when chatsById held at least one chat after the last cacheChats, and set false by
     * clearCachedList. updateChat and removeChat leave it unchanged.
     */
    private boolean listLoaded;
    /**
     * Chat id stored by openPublicChat when the profile must be completed first; nothing in this
     * class clears it.
     */
    private String currentChatId = null;

    private PublicVideoChatController() {
        registerForEvents();

        // Restores the last saved list so getChatList and hasChats can answer before any fetch;
        // reminders are not rescheduled here.
        RespGetPublicVideoChatList response = loadSavedResponse();
        if (response != null) {
            cacheChats(response);
        }
    }

    /**
     * Cancels both scheduled reminder tasks and the notification with id 1008. After this, only
     * reminders scheduled later stay pending.
     */
    private void cancelUpcomingNotifications() {
        SlingTaskHelper.cancelTask(UtterApp.appContext, "TASK_UPCOMING_PVC_NOTIFICATION_REMINDER");
        SlingTaskHelper.cancelTask(UtterApp.appContext, "TASK_UPCOMING_PVC_NOTIFICATION_LIVE_NOW");
        NotificationCanceller.getInstance().cancel(1008);
    }

    public static PublicVideoChatController getInstance() {
        return instance;
    }

    private RespGetPublicVideoChatList loadSavedResponse() {
        return SettingsManager.getInstance().getObject("PVC_LIST_RESPONSE", RespGetPublicVideoChatList.class);
    }

    /**
     * Needs both a result of type 0 and a status code to use the data. A 200 body is parsed and
     * saved, and a 423 is treated as an empty list that clears the cache. Other codes, or a failed
     * request, raise event 283 and leave the cache as it was.
     */
    private void handleListResponse(WebServiceResult result) {
        if (result.getType() != 0) {
            // request failed.. refresh is required
            EventLogger.notifyEvent(8, 283, null);
        } else {
            int type = result.getStatusCode();
            switch (type) {
                case HttpURLConnection.HTTP_OK:
                    // If the parsed response is null or holds no chats, saveAndNotify clears the
                    // cache and event 282 is raised with false.
                    RespGetPublicVideoChatList chatsResponse = JsonUtils.fromJson(result.getBody().toString(), RespGetPublicVideoChatList.class);
                    boolean notify = saveAndNotify(chatsResponse);
                    EventLogger.notifyEvent(8, 282, notify);
                    break;
                case 423:
                    // empty list
                    EventLogger.notifyEvent(8, 282, saveAndNotify(null));
                    break;
                default:
                    // unknown error code.. unable to fetch data
                    EventLogger.notifyEvent(8, 283, null);
                    break;
            }
        }
    }

    /**
     * Only the first upcoming chat in list order that starts more than a minute from now gets
     * reminders, and the return ends the scan after it. Calling this with no such chat still
     * cancels earlier reminders.
     */
    private void notifyUpcomingChat(List<PublicVideoChat> chats) {
        cancelUpcomingNotifications();
        for (PublicVideoChat chat : chats) {
            if (chat.isUpcomingChat()) {
                // This holds milliseconds until getSts(), so getSts() must be in
                // epoch milliseconds.
                long millisUntilStart = (chat.getSts() - System.currentTimeMillis());


                // Example: a chat starting in 45 seconds gives 45000, which is at most 60000, so
                // it is skipped and the next chat is tried.
                if (millisUntilStart <= 60000) {
                    continue;
                }
                // chat is upcoming chat

                // Reminders were cancelled on entry, so only this chat's tasks remain scheduled.
                Uri appLinkUri = CatalogueDeepLinks.buildUrlWithParam("https://links.app.example/pvc", "chatId", chat.getId());
                // Thirty minutes is 1,800,000 ms. A chat 40 minutes away (2,400,000 ms) gets both
                // the 30-minute reminder and the live-now one, while a chat 10 minutes away gets
                // only the live-now one.
                long thirtyMins = 1000 * 60 * 30;
                if (millisUntilStart > thirtyMins) {
                    // The string's format placeholder is filled with 30, the same value passed as
                    // the last argument of the scheduling call below.
                    String cta = String.format(UtterApp.appContext.getString(R.string.msg_notification_pvc_live_reminder), 30);
                    SlingTaskHelper.scheduleChatNotification(UtterApp.appContext, chat, cta, appLinkUri.toString(), 30);
                }

                SlingTaskHelper.scheduleChatNotification(UtterApp.appContext, chat, UtterApp.appContext.getString(R.string.msg_notification_pvc_live_now), appLinkUri.toString(), 0);
                return;
            }
        }
    }

    private void registerForEvents() {
        // listen for web service responses
        EventCenter.getInstance().getChannel(3).register(this, 1000);
    }

    /**
     * Empties the map, then fills it from the response, so a later chat with an id already seen
     * overwrites the earlier one. A missing or empty list leaves the map empty and listLoaded
     * false. The response itself must not be null.
     */
    private void cacheChats(RespGetPublicVideoChatList chatsResponse) {
        chatsById.clear();
        if (chatsResponse.getPublicVideoChats() != null && !chatsResponse.getPublicVideoChats().isEmpty()) {

            for (PublicVideoChat chat : chatsResponse.getPublicVideoChats()) {
                chatsById.put(chat.getId(), chat);
            }
        }

        setListLoaded(!chatsById.isEmpty());
    }

    /**
     * Returns true only when the response has at least one chat. It then sorts the list in place,
     * so the saved copy and the reminder scan both see sorted order. Otherwise the saved response,
     * the map and the reminders are all cleared.
     */
    private boolean saveAndNotify(RespGetPublicVideoChatList chatsResponse) {
        if (chatsResponse != null && chatsResponse.getPublicVideoChats() != null && !chatsResponse.getPublicVideoChats().isEmpty()) {
            // sort the list
            Collections.sort(chatsResponse.getPublicVideoChats());
            // save the response
            SettingsManager.getInstance().putObject("PVC_LIST_RESPONSE", chatsResponse);
            cacheChats(chatsResponse);
            // notify
            notifyUpcomingChat(chatsResponse.getPublicVideoChats());
            return true;
        } else {
            // remove all chats
            clearCachedList();
        }

        return false;
    }

    private void clearCurrentChat() {
        currentChat = null;
    }

    private void setListLoaded(boolean flag) {
        listLoaded = flag;
    }

    /**
     * Uses whatever setCurrentChat last stored, which is null before any chat is set or after
     * endCurrentChat.
     */
    public void joinCurrentChat() {
        LiveChatCommunicationController.getInstance().listenPublicChat(currentChat);
    }

    public void disconnectChat() {
        LiveChatCommunicationController.getInstance().removePublicChatListener();
    }

    /**
     * Does nothing unless a current chat is set and active. In that case the message, the chat id
     * and the flag go to LiveChatCommunicationController.
     */
    public void sendMessage(String message, boolean isMakingActive) {
        LiveChat currentChat = getCurrentChat();
        if (currentChat == null || !currentChat.isActiveChat()) {
            return;
        }
        LiveChatCommunicationController.getInstance().setActiveLearner(currentChat.getId(), message, isMakingActive);

    }


    /**
     * Replaces the map entry only when the id is already cached, so an unknown chat is not added.
     * The saved response is edited only when it holds a non-empty list.
     */
    public void updateChat(PublicVideoChat publicVideoChat) {
        // caching
        RespGetPublicVideoChatList response = loadSavedResponse();

        PublicVideoChat oldChat = chatsById.get(publicVideoChat.getId());
        if (oldChat != null) {
            chatsById.remove(publicVideoChat.getId());
            chatsById.put(publicVideoChat.getId(), publicVideoChat);
        }

        if (response == null || response.getPublicVideoChats() == null || response.getPublicVideoChats().isEmpty()) {
            return;
        }


        // List.remove finds the old entry through PublicVideoChat's equality, and add puts the new
        // one at the end. getChatList sorts its own copy, so callers still get sorted order.
        response.getPublicVideoChats().remove(publicVideoChat);
        response.getPublicVideoChats().add(publicVideoChat);
        // save the response
        SettingsManager.getInstance().putObject("PVC_LIST_RESPONSE", response);

    }

    /**
     * Package-private, and also run at the start of fetchChatListAndNotify for a logged-in user.
     * Writes null under the saved key, empties the map and cancels reminders.
     */
    void clearCachedList() {
        SettingsManager.getInstance().putObject("PVC_LIST_RESPONSE", null);
        chatsById.clear();
        setListLoaded(false);
        cancelUpcomingNotifications();
    }

    /**
     * Mirrors updateChat: it drops the id from the map and, if a non-empty list is saved, removes
     * the matching entry from it. listLoaded stays as it was even if the map becomes empty.
     */
    public void removeChat(PublicVideoChat chat) {
        // remove this chat
        RespGetPublicVideoChatList response = loadSavedResponse();

        PublicVideoChat oldChat = chatsById.get(chat.getId());
        if (oldChat != null) {
            chatsById.remove(chat.getId());
        }
        if (response == null || response.getPublicVideoChats() == null || response.getPublicVideoChats().isEmpty()) {
            return;
        }

        // Matching uses PublicVideoChat's equality. setCurrentChat passes a new object that
        // carries only the id.
        response.getPublicVideoChats().remove(chat);
        // save the response
        SettingsManager.getInstance().putObject("PVC_LIST_RESPONSE", response);
    }

    public void fetchPublicChat(String chatId, boolean isArchive) {
        LiveChatCommunicationController.getInstance().fetchPublicChat(chatId, isArchive);
    }

    public String getCurrentChatId() {
        return currentChatId;
    }


    /**
     * Only 9191, the id given to the list request in fetchChatListAndNotify, is handled here and
     * answered with 2; every other code returns 3.
     */
    @Override
    public int eventNotify(int eventCode, Object actionFlag) {
        switch (eventCode) {
            case 9191:
                handleListResponse((WebServiceResult) actionFlag);
                return 2;
            default:
                return 3;
        }
    }

    public PublicVideoChat getCurrentChat() {
        return currentChat;
    }

    /**
     * This method will fetch the chat list and nofity
     */
    public void fetchChatListAndNotify(final int groupId, boolean isLoginUser) {

        // clear the cached list before fetching
        if (isLoginUser) {
            // The cache is cleared even if the group id check below then stops the fetch, so a
            // logged-in call with -1 ends with an empty list.
            clearCachedList();
        }

        // Restrict the calls
        if (groupId == -1) {
            Logger.log(Log.DEBUG, TAG, "getGetPVCListAndNotify group id not set");
            return;
        }

        // give a delay to receive the configuration required for the api key
        int delay = 0;
        // Without the live chat configuration yet, the request waits 10 seconds. The configuration
        // is read again inside the Runnable, and if it is still missing the request simply goes
        // without the API headers.
        if (AppConfigurationController.getInstance().getLiveChatConfiguration() == null) {
            Logger.log(Log.DEBUG, TAG, "getGetPVCListAndNotify added delay");
            delay = 10 * 1000;
        }

        // The request is built and sent on the background handler after the delay, which is why
        // groupId is final.
        BackgroundHandler backgroundHandler = new BackgroundHandler();
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // initialize the headers
                HashMap<String, String> headers = new HashMap<>();

                // get server config
                LiveChatServerConfigurations serverConfig = AppConfigurationController.getInstance().getLiveChatConfiguration();
                if (serverConfig != null) {
                    LiveChatServerConfiguration active = serverConfig.getLive();
                    if (active != null) {
                        // Both headers are added only when the key is not blank; otherwise neither
                        // is sent.
                        if (StringUtils.isNotBlank(active.getxApiKey())) {
                            headers.put("x-api-key", active.getxApiKey());
                            headers.put("x-api-version", "1");
                        }
                    }
                }
                // get query params
                HashMap<String, Object> predicate = new HashMap<>();
                // For multiple params.. we have to make the changes here
                predicate.put("gId", String.valueOf(groupId));

                // The reply is delivered to eventNotify under this id, 9191.
                WebServiceRequestBuilder builder = new WebServiceRequestBuilder(9191, ChatApi.GET_PVC_LIST.getUrl(), WebServiceRequestBuilder.HttpMethod.GET);
                builder.setHeaders(headers);
                builder.setJsonBody(predicate);
                // execute
                WebServiceHelper.execute(builder.build());
            }
        }, delay);
    }

    public PublicVideoChat getChatById(String chatId) {
        return chatsById.get(chatId);
    }

    /**
     * Builds a new sorted list on each call, empty when nothing is cached. Changing the returned
     * list does not touch the map.
     */
    public ArrayList<PublicVideoChat> getChatList() {

        ArrayList<PublicVideoChat> chats = new ArrayList<>();
        if (!chatsById.isEmpty()) {
            Collection<PublicVideoChat> chatCollection = chatsById.values();
            chats.addAll(chatCollection);
            // sort the chats
            Collections.sort(chats);
        }

        return chats;
    }

    /**
     * Reads the session-scoped map of chat id to total seconds, stored as strings by
     * addTimeSpentInChat. A missing map or id gives 0.
     */
    public long getTimeSpentInChat(String chatId) {
        // chat id.. generate the key
        String key = SettingsManager.getInstance().getSessionScopedKey("TIME_SPENT_IN_CHAT");
        // get map of values from setting
        HashMap<String, String> map = SettingsManager.getInstance().getObject(key, HashMap.class);
        if (map == null || map.get(chatId) == null) {
            return 0;
        }
        return Long.valueOf(map.get(chatId));
    }

    /**
     * Ids are compared as exact strings with the user's group id; for example "4,12" matches group
     * 12. A match refetches without clearing the cached list.
     */
    void refreshIfGroupListed(String groupIds) {
        String[] groupIdList = groupIds.split(",");

        if (groupIdList.length <= 0) {
            return;
        }

        int usersGroupId = GroupController.getInstance().getGroupId();

        // check if group in list
        if (Arrays.asList(groupIdList).contains(String.valueOf(usersGroupId))) {
            fetchChatListAndNotify(usersGroupId, false);
        }
    }

    public boolean hasChats() {
        return listLoaded;
    }

    /**
     * Checks in order that the chat is cached, that a premium chat may be entered, and whether the
     * profile is complete. Only the last path opens the conversation screen; the others return or
     * raise logger events.
     */
    public void openPublicChat(Context context, String chatId) {
        LiveChat publicChat = getInstance().getChatById(chatId);

        if (publicChat == null) {
            Logger.log(Log.DEBUG, TAG, "openPublicChat PVC null");
            return;
        }
        // logic for opening chat

        // check if user has enough minutes to start the chat
        boolean shouldStartFt = publicChat.isPremiumChat() && (!SubscriptionController.getInstance().hasStoreSubscription() && !publicChat.isFreeTrialMinutesAvailable());
        if (shouldStartFt) {
            EventLogger.notifyEvent(8, 298, null);
            return;
        }

        // check if profile completion required
        if (LoginController.getInstance().isCurrentUserProfileComplete()) {
            // launch the chat
            ScrPublicVideoChatConversation.start(context, chatId);
        } else {
            // profile completion required
            getInstance().setCurrentChatId(chatId);
            // The requested id is stored just before this event, so it can be read through
            // getCurrentChatId afterwards.
            EventLogger.notifyEvent(8, 292, null);
        }
    }

    /**
     * Stops listening first and then drops currentChat, so later joinCurrentChat or sendMessage
     * calls have no chat.
     */
    public void endCurrentChat() {

        disconnectChat();
        clearCurrentChat();
    }

    /**
     * Adds to this chat's stored total in the session-scoped map and writes the whole map back.
     * For example, 120 stored plus 45 gives "165".
     */
    public void addTimeSpentInChat(String chatId, long timeSpentInSecs) {

        // add the time spent.. of session available
        String key = SettingsManager.getInstance().getSessionScopedKey("TIME_SPENT_IN_CHAT");
        // get map of values from setting
        HashMap<String, String> map = SettingsManager.getInstance().getObject(key, HashMap.class);
        if (map == null) {
            map = new HashMap<String, String>();
        }

        long storedTime = 0;

        if (map.get(chatId) != null) {
            storedTime = Long.valueOf(map.get(chatId));
        }
        // combine the stored time and current timeSpent
        map.put(chatId, String.valueOf(storedTime + timeSpentInSecs));
        // store in settings
        SettingsManager.getInstance().putObject(key, map);
    }

    public void setCurrentChatId(String currentChatId) {
        this.currentChatId = currentChatId;
    }

    /**
     * A null chat means the requested chat is gone. A placeholder holding only the id is then
     * passed to removeChat to drop it from the map and the saved list, and currentChat is left
     * unchanged. Otherwise the chat refreshes its cached copy and becomes current.
     */
    public void setCurrentChat(String chatId, PublicVideoChat chat) {
        if (chat == null) {
            Logger.log(Log.ERROR, TAG, "setCurrentPublicChat : chat does not exist or closed");
            // Chat does not exist.. Remove this
            PublicVideoChat displayedChat = new PublicVideoChat();
            displayedChat.setId(chatId);
            removeChat(displayedChat);
        } else {
            Logger.log(Log.INFO, TAG, "setCurrentPublicChat");
            getInstance().updateChat(chat);
            currentChat = chat;

        }
    }

}
