/*
 * Manages one server-provided remote page used for an NPS prompt. It is saved per session in
 * settings as a RemotePageData that holds the page and a RemotePageNPSExtras of client state.
 * fetchRemotePages sends request 9192, whose reply reaches handlePagesResponse through
 * eventNotify; savePages keeps only the first page. User choices arrive as JSON through the
 * onPositive, onNegative and onDeferred actions. handleUserAction then either clears everything
 * once the server marks the flow completed or updates the extras, which PATCH requests with id
 * 9193 send back. shouldShowNps uses the saved page, the extras and chat counts to decide whether
 * to prompt now.
 */
package com.dordavia.sling.controller;

import android.os.Handler;
import android.util.Log;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.ExternalUrls;
import com.dordavia.sling.api.LambdaApi;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequestBuilder;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.catalogue.CurrentCatalogue;
import com.dordavia.sling.model.remotepages.RefreshRemotePagesPayload;
import com.dordavia.sling.model.remotepages.nps.data.RemotePageData;
import com.dordavia.sling.model.remotepages.nps.data.RemotePageNPSExtras;
import com.dordavia.sling.model.remotepages.nps.wire.RemotePage;
import com.dordavia.sling.model.remotepages.nps.wire.RemotePageConfigurations;
import com.dordavia.sling.model.remotepages.nps.wire.RemotePageUserData;
import com.dordavia.sling.model.remotepages.nps.wire.RespRemotePages;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.AppConstants;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.common.logging.Logger;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

public class RemotePagesController implements core.framework.app.events.EventListener {

    /**
     * Created eagerly when the class loads, so it is registered for web service and payment events
     * before getInstance first returns.
     */
    private static final RemotePagesController instance = new RemotePagesController();
    private static final String TAG = "RemotePagesController";

    private RemotePagesController() {
        registerForEvents();
    }

    public static RemotePagesController getInstance() {
        return instance;
    }


    /**
     * Returns null when nothing is stored under the session-scoped key. Every accessor in this
     * class reads through here rather than keeping a field.
     */
    private RemotePageData loadPageData() {
        String key = SettingsManager.getInstance().getSessionScopedKey("REMOTE_PAGES_RESPONSE");
        return SettingsManager.getInstance().getObject(key, RemotePageData.class);
    }

    private RemotePageNPSExtras loadUserExtras() {
        RemotePageData remotePageData = loadPageData();
        if (remotePageData != null) {
            return remotePageData.getRemotePageClientUserData();
        }

        return null;
    }

    /**
     * A failed request, or any status other than 200 or 400, changes nothing. A 200 either clears
     * all data when the server marks the flow completed or stores the returned extras. A 400
     * clears all data.
     */
    private void handleUpdateResponse(WebServiceResult result) {
        if (result.getType() != 0) {
            //noop
        } else {
            int type = result.getStatusCode();
            switch (type) {
                case HttpURLConnection.HTTP_OK:
                    // success
                    RemotePageUserData remotePageUserData = JsonUtils.fromJson(result.getBody().toString(), RemotePageUserData.class);
                    if (remotePageUserData != null) {
                        // check if remote page flow is completed
                        if (remotePageUserData.isRemotePageFlowCompleted()) {
                            clearRemotePagesData();
                        } else {
                            // save extras
                            RemotePageNPSExtras remotePageNPSExtras = remotePageUserData.getExtras();
                            if (remotePageNPSExtras != null) {
                                // saveExtras writes only while page data is still stored, so
                                // extras that arrive after a clear are dropped.
                                saveExtras(remotePageNPSExtras);
                            }

                        }
                    }
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    // bad request.. clear all pages
                    clearRemotePagesData();
                    break;
            }
        }
    }

    /**
     * A 200 body goes to savePages, and event 295 carries whether a page was stored. Failures
     * raise 296 and keep any saved data.
     */
    private void handlePagesResponse(WebServiceResult result) {
        if (result.getType() != 0) {
            EventLogger.notifyEvent(8, 296, null);
        } else {
            int type = result.getStatusCode();
            switch (type) {
                case HttpURLConnection.HTTP_OK:
                    // success
                    RespRemotePages remotePages = JsonUtils.fromJson(result.getBody().toString(), RespRemotePages.class);
                    boolean notify = savePages(remotePages);
                    EventLogger.notifyEvent(8, 295, notify);
                    break;

                default:
                    // unknown error code.. unable to fetch data
                    EventLogger.notifyEvent(8, 296, null);
                    break;
            }
        }
    }

    /**
     * Runs on payment event 229. When a page is stored, it turns on the post-payment flag in the
     * extras, saves it locally and sends it to the server for that page; shouldShowNps later reads
     * this flag.
     */
    private void onPostPaymentEvent() {
        if (this.hasRemotePage()) {
            // Update the flag
            RemotePageNPSExtras remotePageNPSExtras = loadUserExtras();
            if (remotePageNPSExtras != null) {
                // set the flag
                remotePageNPSExtras.setShowNPSPostPaymentEventEnabled(true);

                // save the flag
                saveExtras(remotePageNPSExtras);
                // make the API call
                // Get the page id
                RemotePage remotePage = getRemotePage();
                if (remotePage != null) {
                    patchNpsExtras(remotePageNPSExtras, remotePage.getId());
                }
            }
        }
    }


    /**
     * Channel 3 carries the web service replies 9192 and 9193, and channel 18 carries the payment
     * event; the same listener handles both.
     */
    private void registerForEvents() {
        // listen for web service responses
        EventCenter.getInstance().getChannel(3).register(this, 1000);
        //payment
        EventCenter.getInstance().getChannel(18).register(this, 1000);
    }


    /**
     * Keeps only the first page of the response. With nothing saved yet, new data is built with
     * that page's id; otherwise the saved data keeps its id and only the page is replaced. In both
     * cases the extras are taken from the server's user data, or a fresh object when absent, so
     * each fetch overwrites local extras such as a deferral time. A missing or empty list clears
     * the saved data and returns false.
     */
    private boolean savePages(RespRemotePages remotePages) {

        if (remotePages != null && remotePages.getRemotePages() != null && !remotePages.getRemotePages().isEmpty()) {

            String key = SettingsManager.getInstance().getSessionScopedKey("REMOTE_PAGES_RESPONSE");
            RemotePageData data = loadPageData();
            if (data == null) {
                // only the first page of the list is considered
                RemotePage remotePage = remotePages.getRemotePages().get(0);
                // get user data map
                RemotePageUserData remotePageUserData = remotePage.getUserData();
                RemotePageNPSExtras extras = remotePageUserData.getExtras();
                data = new RemotePageData(remotePage.getId(), remotePage);
                if (extras == null) {
                    // create object
                    extras = new RemotePageNPSExtras();
                }

                data.setRemotePageClientUserData(extras);
            } else {
                RemotePage remotePage = remotePages.getRemotePages().get(0);
                data.setRemotePage(remotePage);
                // get user data map
                RemotePageUserData remotePageUserData = remotePage.getUserData();
                RemotePageNPSExtras extras = remotePageUserData.getExtras();
                // check if exists
                if (extras == null) {
                    // create object
                    extras = new RemotePageNPSExtras();
                }

                data.setRemotePageClientUserData(extras);
            }

            SettingsManager.getInstance().putObject(key, data);
            return true;
        } else {
            // remove the saved pages
            clearRemotePagesData();
        }

        return false;
    }


    /**
     * Callers pass 3 for deferral, 2 for positive and 1 for negative. Only 3 stamps a deferral
     * time and sends a PATCH, 3 seconds later, with the extras object captured now. Every path
     * that is not completed saves the extras, which has no effect when no page data is stored.
     */
    private void handleUserAction(final int intent, final RemotePageUserData remotePageUserData) {

        if (remotePageUserData.isRemotePageFlowCompleted()) {
            clearRemotePagesData();
        } else {
            // get the data
            RemotePageNPSExtras remotePageNPSExtras = loadUserExtras();
            if (remotePageNPSExtras == null) {
                remotePageNPSExtras = new RemotePageNPSExtras();
            }

            // deferred action
            if (intent == 3) {
                remotePageNPSExtras.setNpsDeferredTS(System.currentTimeMillis());
                final RemotePageNPSExtras finalDatapointData = remotePageNPSExtras;
                // delay the api call by 3 seconds
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        patchNpsExtras(finalDatapointData, remotePageUserData.getPageId());
                    }
                }, 3000);
            }

            // save the data
            saveExtras(remotePageNPSExtras);


        }
    }

    /**
     * Skipped when no user name is set, since the name is appended to the URL path. Sends the
     * extras as the body and the page id through setJsonBody under id 9193, so the reply reaches
     * handleUpdateResponse.
     */
    private void patchNpsExtras(RemotePageNPSExtras data, String rpId) {
        String name = UserSessionManager.getInstance().getUserName();

        if (StringUtils.isEmpty(name)) {
            Logger.log(Log.DEBUG, TAG, "Cancelling updateNPSRemotePageExtras since user not set");
            return;
        }

        // append the username
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(9193,
                LambdaApi.PATCH_UPDATE_REMOTE_PAGE.getUrl() + name, WebServiceRequestBuilder.HttpMethod.PATCH);

        // add pageId in the request
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageId", rpId);


        builder.setBody(JsonUtils.toJson(JsonUtils.toSingleEntryMap("extras", data)));
        builder.setJsonBody(params);
        // execute
        WebServiceHelper.execute(builder.build());
    }


    /**
     * After this, getRemotePage returns null and shouldShowNps returns false until a fetch stores
     * a new page.
     */
    public void clearRemotePagesData() {
        String key = SettingsManager.getInstance().getSessionScopedKey("REMOTE_PAGES_RESPONSE");
        SettingsManager.getInstance().removeSetting(key, false);
        Logger.log(Log.DEBUG, TAG, "clearRemotePagesData");

    }

    /**
     * Handles 9192 (page list reply), 229 (payment) and 9193 (PATCH reply), returning 2 for those
     * and 3 for any other code.
     */
    @Override
    public int eventNotify(int eventCode, Object actionFlag) {
        switch (eventCode) {
            case 9192:
                handlePagesResponse((WebServiceResult) actionFlag);
                return 2;
            case 229:
                onPostPaymentEvent();
                return 2;
            case 9193:
                handleUpdateResponse((WebServiceResult) actionFlag);
                return 2;
            default:
                return 3;
        }
    }

    public RemotePage getRemotePage() {
        RemotePageData remotePageData = loadPageData();
        if (remotePageData != null) {
            return remotePageData.getRemotePage();
        }
        // No page is set
        return null;
    }

    /**
     * Appends the current user name as a username query parameter to the stored page URL. Returns
     * null when no page is stored.
     */
    public String getRemotePageUrl() {
        RemotePage page = getRemotePage();
        String name = UserSessionManager.getInstance().getUserName();
        if (page != null) {
            return page.getUrl() + "?username=" + name;
        }
        return null;
    }

    /**
     * This method will fetch the remote pages
     */
    public void fetchRemotePages(final int groupId) {
        String name = UserSessionManager.getInstance().getUserName();

        // Both a user name and a group id other than -1 are needed; otherwise nothing is sent.
        if (StringUtils.isEmpty(name)) {
            Logger.log(Log.DEBUG, TAG, "Cancelling getRemotePagesAndNotify since user not set");
            return;
        }

        // Restrict the calls
        if (groupId == -1) {
            Logger.log(Log.DEBUG, TAG, "getRemotePagesAndNotify group id not set");
            return;
        }

        // get query params
        HashMap<String, Object> predicate = new HashMap<>();
        // For multiple params.. we have to make the changes here
        predicate.put("username", name);
        predicate.put("gId", String.valueOf(groupId));

        // The reply comes back to handlePagesResponse as event 9192.
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(9192,
                LambdaApi.GET_REMOTE_PAGES_LIST.getUrl(), WebServiceRequestBuilder.HttpMethod.GET);
        builder.setJsonBody(predicate);
        // execute
        WebServiceHelper.execute(builder.build());

    }

    /**
     * Refetches only when the payload lists this build's version code in appIds and the user's
     * group id in groupIds. For example, appIds [50] on build 51 stops here. A null parse result
     * is ignored.
     */
    public void handleRefreshPayload(String payload) {
        RefreshRemotePagesPayload rp = JsonUtils.fromJson(payload, RefreshRemotePagesPayload.class);
        if (rp != null) {
            List<Integer> applIds = rp.getAppIds();
            if (applIds == null || !applIds.contains(AppConstants.getVersionCode())) {
                return;
            }

            List<Integer> groupList = rp.getGroupIds();
            int groupId = GroupController.getInstance().getGroupId();
            if (groupList != null && groupList.contains(groupId)) {
                fetchRemotePages(groupId);
            }
        }
    }


    public boolean hasRemotePage() {
        return getRemotePage() != null;
    }

    /**
     * Action is when user clicks the cta
     *
     * @param remotePageData
     * @param intentData
     */
    public void onDeferredAction(String remotePageData, String intentData) {
        // A string that does not parse to user data is logged and ignored, with no state change.
        RemotePageUserData remotePageUserData = JsonUtils.fromJson(remotePageData, RemotePageUserData.class);
        if (remotePageUserData == null) {
            Logger.log(Log.ERROR, TAG, "Error : onDeferredIntent " + remotePageData);
            return;
        }

        handleUserAction(3, remotePageUserData);
    }

    /**
     * Action is when user clicks the cta
     *
     * @param remotePageData
     * @param intentData
     */
    public void onNegativeAction(String remotePageData, String intentData) {
        RemotePageUserData remotePageUserData = JsonUtils.fromJson(remotePageData, RemotePageUserData.class);
        if (remotePageUserData == null) {
            Logger.log(Log.ERROR, TAG, "Error : onNegativeIntent " + remotePageData);
            return;
        }
        handleUserAction(1, remotePageUserData);
    }


    /**
     * Unlike onDeferredAction, this stamps the deferral time, saves it and sends it right away,
     * with intent 3 in the PATCH parameters. A blank page id stops it before anything changes.
     */
    public void deferNpsPrompt(RemotePage remotePage) {
        // get page id
        String pageId = remotePage.getId();
        if (StringUtils.isBlank(pageId)) {
            return;
        }

        // Update the flag
        RemotePageNPSExtras remotePageNPSExtras = loadUserExtras();
        if (remotePageNPSExtras == null) {
            remotePageNPSExtras = new RemotePageNPSExtras();
        }

        // Save the information to prefs manager
        remotePageNPSExtras.setNpsDeferredTS(System.currentTimeMillis());
        saveExtras(remotePageNPSExtras);

        patchNpsIntent(remotePageNPSExtras, pageId, 3);
    }

    /**
     * Action is when user clicks the cta
     *
     * @param remotePageData
     * @param intentData
     * @param navigateToStore
     */
    public void onPositiveAction(String remotePageData, String intentData, boolean navigateToStore) {

        RemotePageUserData remotePageUserData = JsonUtils.fromJson(remotePageData, RemotePageUserData.class);
        if (remotePageUserData == null) {
            Logger.log(Log.ERROR, TAG, "Error : onPositiveIntent " + remotePageData);
            return;
        }

        // The store opens only when the caller asks, and before the positive action is recorded.
        if (navigateToStore) {
            // open play store
            String storeUrl = ExternalUrls.SLING_APP_PLAY_STORE_URL.getUrl();
            UiUtils.openFile(UtterApp.appContext, storeUrl);
        }
        handleUserAction(2, remotePageUserData);
    }


    /**
     * This method will save the extra data in settings manager
     *
     * @param remotePageNPSExtras
     */
    public void saveExtras(RemotePageNPSExtras remotePageNPSExtras) {
        // Does nothing when no page data is stored, so extras are never saved without a page.
        RemotePageData data = loadPageData();
        if (data != null) {
            data.setRemotePageClientUserData(remotePageNPSExtras);

            // save the data
            // save the response
            String key = SettingsManager.getInstance().getSessionScopedKey("REMOTE_PAGES_RESPONSE");
            SettingsManager.getInstance().putObject(key, data);
        }
    }


    /**
     * This method will check remote page to be shown
     */
    public boolean shouldShowNps() {
        // Load the remote page
        RemotePage remotePage = getRemotePage();

        // With no deferral time (0), the prompt shows when the first of three rules passes. These
        // are: a paid user with post-payment enabled in both the page config and the extras;
        // active catalogue progress at or above the bot-chat threshold; or the current catalogue's
        // live sessions at or above the expert threshold. With a deferral time, the configured
        // hours must pass first, and then the count since that moment must reach the deferred
        // bot-chat threshold.
        if (remotePage != null) {
            RemotePageNPSExtras remotePageNPSExtras = loadUserExtras();
            if (remotePageNPSExtras == null) {
                Logger.log(Log.DEBUG, TAG, "showNPSDialog npsPage or userdata null");
                return false;
            }


            RemotePageConfigurations remotePageConfigurations = remotePage.getPageConfigurations();
            if (remotePageNPSExtras.getNpsDeferredTS() == 0) {
                boolean shownPostPayment = remotePageConfigurations.isPostPaymentEvent();
                boolean enabledPostPayment = remotePageNPSExtras.isShowNPSPostPaymentEventEnabled();

                if (SubscriptionController.getInstance().isPaidUser() && shownPostPayment && enabledPostPayment) {
                    Logger.log(Log.DEBUG, TAG, "showNPSDialog show after payment ");
                    return true;
                }

                // Check if the number of bot chats completed reached the threshold
                int noOfBotChats = remotePageConfigurations.getNoOfBotChats();
                if (CatalogueController.getInstance().getActiveCatalogueProgress() >= noOfBotChats) {
                    Logger.log(Log.DEBUG, TAG, "showNPSDialog show after bot chats ");
                    return true;
                }

                // Check if the number of expert chats completed reached the threshold
                int noOfExpertChats = remotePageConfigurations.getNoOfExpertChats();

                // Get the current catalogue
                CurrentCatalogue currentCatalogue = CatalogueController.getInstance().getCurrentCatalogue();
                // Without a current catalogue the expert-chat rule cannot be checked, so the
                // answer is false.
                if (currentCatalogue == null) {
                    return false;
                }

                // The expert threshold is compared with the current catalogue's total live sessions
                // for this username.
                if (CatalogueController.getInstance().getTotalLiveSessions(currentCatalogue.getCatalogueId(), UserSessionManager.getInstance().getUserName()) >= noOfExpertChats) {
                    Logger.log(Log.DEBUG, TAG, "showNPSDialog show after expert chats ");
                    return true;
                }

            } else {
                // Get deferredTS
                long deferredTS = remotePageNPSExtras.getNpsDeferredTS();

                // Check if it crosses the deferredHrsThreshold
                long deferredHrsThresholdTS = deferredTS + (remotePageConfigurations.getDeferredActionHours() * 60L * 60 * 1000);
                // Example: deferred at T with 24 configured hours gives T + 86,400,000 ms, and
                // before that moment the prompt stays hidden. The 60L keeps the product in long
                // arithmetic.
                if (deferredHrsThresholdTS > System.currentTimeMillis()) {
                    Logger.log(Log.DEBUG, TAG, "showNPSDialog deferredHrsThreshold TS not crossed");
                    return false;
                }


                // Counting starts at the end of the deferral window, not at the deferral time, so
                // anything counted during the waiting hours does not count toward this threshold.
                int deferredActionNoOfBotChats = remotePageConfigurations.getDeferredActionNoOfBotChats();

                // Check if the number of bot chats completed post deferring reached the threshold
                if (CatalogueController.getInstance().countReportsSince(deferredHrsThresholdTS) >= deferredActionNoOfBotChats) {
                    Logger.log(Log.DEBUG, TAG, "showNPSDialog show after deferring ");
                    return true;
                }
            }

        } else {
            Logger.log(Log.DEBUG, TAG, "showNPSDialog  NPS Not enabled for user");
        }
        return false;
    }


    /**
     * This method will patch the remote page nps details to the server
     *
     * @param data
     */
    public void patchNpsIntent(RemotePageNPSExtras data, String pageId, int npsIntent) {
        // Builds the same PATCH as patchNpsExtras (id 9193, user name in the URL, extras body) and
        // adds the intent number to the parameters. It is skipped when no user name is set.
        String name = UserSessionManager.getInstance().getUserName();

        if (StringUtils.isEmpty(name)) {
            Logger.log(Log.DEBUG, TAG, "Cancelling updateNPSRemotePageIntent since user not set");
            return;
        }

        // append the username
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(9193,
                LambdaApi.PATCH_UPDATE_REMOTE_PAGE.getUrl() + name, WebServiceRequestBuilder.HttpMethod.PATCH);

        // add pageId in the request
        HashMap<String, Object> params = new HashMap<>();
        params.put("pageId", pageId);
        params.put("intent", npsIntent);


        builder.setBody(JsonUtils.toJson(JsonUtils.toSingleEntryMap("extras", data)));
        builder.setJsonBody(params);
        // execute
        WebServiceHelper.execute(builder.build());
    }
}
