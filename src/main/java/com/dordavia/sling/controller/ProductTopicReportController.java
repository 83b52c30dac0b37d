/*
 * Keeps the device's local record of per-topic learning progress and session reports in step with
 * the server. Public methods send requests through WebServiceHelper, each tagged with a callback
 * code: fetching a product or catalogue topic report, posting a topic status, or posting a session
 * report. Replies come back through eventNotify, because the singleton registers on event channel
 * 3 when it is created. Report replies that parse and hold data are written to
 * DeviceProgressTracker on AsyncTask background threads, then EventLogger gets a count or a
 * catalogue id; other outcomes send failure events or only log. Topic status is stored locally
 * first and, when offline, handed to SyncRequestController.addToResync.
 */
package com.dordavia.sling.controller;

import android.os.AsyncTask;

import com.dordavia.sling.api.DeviceApi;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.database.DeviceProgressTracker;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.SaveSessionReportRequest;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;
import com.dordavia.sling.model.catalogue.TopicStatusRequest;
import com.dordavia.sling.model.report.CatalogueTopicReportResponse;
import com.dordavia.sling.model.report.CategoryTopicReportListItem;
import com.dordavia.sling.model.report.ProductTopicReportResponse;
import com.dordavia.sling.model.report.TopicReportsItem;
import com.dordavia.sling.model.report.TopicsItem;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.MathUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

/**
 * Singleton that receives web-service callbacks on channel FEATURE_CATALOGUE_FETCH. It stores
 * topic progress and reports in the local tracker and reports results through EventLogger.
 */
public class ProductTopicReportController implements EventListener {

    private static final String TAG = "ProductTopicReportController";

    /**
     * These values equal android.util.Log's DEBUG, INFO and ERROR priorities.
     */
    private static final int LOG_DEBUG = 3;
    private static final int LOG_INFO = 4;
    private static final int LOG_ERROR = 6;

    /**
     * The channel and observer ids used at registration; only messages on this channel reach
     * eventNotify.
     */
    private static final int FEATURE_CATALOGUE_FETCH = 3;
    private static final int PROD_TOPIC_REPORT_OBSERVER = 1000;
    private static final int OBSERVER_STATUS_READY = 2;

    /**
     * Each code is sent with its web request and comes back as the msg of eventNotify, where the
     * switch routes it to the matching case.
     */
    private static final int CALLBACK_TOPIC_STATUS = 9154;
    private static final int CALLBACK_SAVE_SESSION_REPORT = 9159;
    private static final int CALLBACK_PRODUCT_TOPIC_REPORT = 9181;
    private static final int CALLBACK_CATALOGUE_TOPIC_REPORT = 9187;

    /**
     * Result types: a reply was received (0) or the request failed (1); the HTTP code is checked
     * only for type 0.
     */
    private static final int CALLBACK_TYPE_SUCCESS = 0;
    private static final int CALLBACK_TYPE_FAILURE = 1;
    private static final int HTTP_OK = 200;

    /**
     * The EventLogger registry and the event codes sent to it after each reply is processed.
     */
    private static final int NOTIFY_CATALOGUE_REGISTRY = 8;
    private static final int EVENT_TOPIC_STATUS_UPLOAD = 167;
    private static final int EVENT_PRODUCT_TOPIC_REPORT_FETCHED = 232;
    private static final int EVENT_PRODUCT_TOPIC_REPORT_FAILED = 233;
    private static final int EVENT_CATALOGUE_REPORT_FETCHED = 304;
    private static final int EVENT_GET_CATALOGUE_TOPIC_REPORT = 305;

    /**
     * The progress status that sendTopicStatus treats as a completed topic.
     */
    private static final int TOPIC_PROGRESS_COMPLETED = 3;

    /**
     * Registration happens as the class loads, so the listener is in place before any instance
     * method can send a request.
     */
    private static final ProductTopicReportController INSTANCE = new ProductTopicReportController();

    private ProductTopicReportController() {
        registerEventListener();
    }

    public static ProductTopicReportController getInstance() {
        return INSTANCE;
    }

    private void registerEventListener() {
        EventCenter.getInstance().getChannel(FEATURE_CATALOGUE_FETCH).register(this, PROD_TOPIC_REPORT_OBSERVER);
    }

    /* interface EventListener */
    @Override
    public int eventNotify(final int msg, final Object data) {

        // Messages other than the four callback codes fall through the switch without effect.
        switch (msg) {

            case CALLBACK_PRODUCT_TOPIC_REPORT:

                // The cast assumes every message with this code carries a WebServiceResult.
                WebServiceResult result = (WebServiceResult) data;
                switch (result.getType()) {
                    case CALLBACK_TYPE_SUCCESS:

                        // Only 200 counts as success; any other code, 204 for example, sends the
                        // failure event.
                        if (result.getStatusCode() == HTTP_OK) {
                            ProductTopicReportResponse response = JsonUtils.fromJson(result.getBody().toString(),
                                    ProductTopicReportResponse.class);
                            // A reply with no topics is reported as a failure rather than saved as
                            // zero topics.
                            if (response != null && !response.getTopics().isEmpty()) {
                                // The parse runs on the callback's thread and the database writes
                                // on a background thread; the topic count reaches EventLogger from
                                // onPostExecute.
                                new ProductReportTask().execute(response);
                            } else {
                                EventLogger.notifyEvent(NOTIFY_CATALOGUE_REGISTRY, EVENT_PRODUCT_TOPIC_REPORT_FAILED, 0);
                            }
                        } else {
                            EventLogger.notifyEvent(NOTIFY_CATALOGUE_REGISTRY, EVENT_PRODUCT_TOPIC_REPORT_FAILED, 0);
                        }
                        break;

                    default:
                        EventLogger.notifyEvent(NOTIFY_CATALOGUE_REGISTRY, EVENT_PRODUCT_TOPIC_REPORT_FAILED, 0);
                        break;
                }
                break;

            case CALLBACK_CATALOGUE_TOPIC_REPORT:

                WebServiceResult topicReportResult = (WebServiceResult) data;
                if (topicReportResult.getType() == CALLBACK_TYPE_SUCCESS) {

                    if (topicReportResult.getStatusCode() == HTTP_OK) {

                        CatalogueTopicReportResponse response = JsonUtils.fromJson(topicReportResult.getBody().toString(),
                                CatalogueTopicReportResponse.class);
                        // A null response, a null list or an empty list all send
                        // EVENT_GET_CATALOGUE_TOPIC_REPORT with null data, which is the same code
                        // a failed request sends.
                        if (response != null && response.getCategoryTopicReportList() != null
                                && !response.getCategoryTopicReportList().isEmpty()) {

                            CatalogueReportTask task = new CatalogueReportTask();
                            task.execute(response);

                        } else {

                            EventLogger.notifyEvent(NOTIFY_CATALOGUE_REGISTRY, EVENT_GET_CATALOGUE_TOPIC_REPORT, null);

                        }

                    } else {

                        EventLogger.notifyEvent(NOTIFY_CATALOGUE_REGISTRY, EVENT_GET_CATALOGUE_TOPIC_REPORT, null);
                    }
                } else {

                    EventLogger.notifyEvent(NOTIFY_CATALOGUE_REGISTRY, EVENT_GET_CATALOGUE_TOPIC_REPORT, null);
                }
                break;

            // A successful upload is only logged; failures send EVENT_TOPIC_STATUS_UPLOAD, and by
            // then the status is already stored locally by sendTopicStatus.
            case CALLBACK_TOPIC_STATUS:

                WebServiceResult topicStatusResult = (WebServiceResult) data;
                if (topicStatusResult.getType() == CALLBACK_TYPE_SUCCESS) {

                    if (topicStatusResult.getStatusCode() == HTTP_OK) {

                        Logger.log(LOG_DEBUG, TAG, "Successfully uploaded topic status on Server !!");

                    } else {
                        EventLogger.notifyEvent(NOTIFY_CATALOGUE_REGISTRY, EVENT_TOPIC_STATUS_UPLOAD, null);
                    }
                } else {

                    EventLogger.notifyEvent(NOTIFY_CATALOGUE_REGISTRY, EVENT_TOPIC_STATUS_UPLOAD, null);
                }
                break;

            // Session uploads only log their outcome and send no events; result types other than 0
            // and 1 are ignored.
            case CALLBACK_SAVE_SESSION_REPORT:

                WebServiceResult sessionResult = (WebServiceResult) data;
                switch (sessionResult.getType()) {
                    case CALLBACK_TYPE_SUCCESS:

                        if (sessionResult.getStatusCode() == HTTP_OK) {
                            Logger.log(LOG_DEBUG, TAG, "Successfully uploaded session report on Server !!");
                        } else {
                            Logger.log(LOG_DEBUG, TAG, "Failed to uploaded session report. Server returned " + sessionResult.getStatusCode());
                        }
                        break;

                    case CALLBACK_TYPE_FAILURE:

                        Logger.log(LOG_DEBUG, TAG, "Failed to uploaded session report. Server returned ");
                        break;
                }
                break;

        }
        // Returned for every message, handled or not.
        return OBSERVER_STATUS_READY;
    }

    /**
     * Returns the response's catalogue id, or -1 without saving anything when that id is below 1.
     * Categories are skipped when null, when their product list is null or empty, or when their id
     * is below 1. Each product is saved with the outer ids, so for catalogue 5 and category 12
     * every stored row carries 5 and 12 whatever the product response itself holds.
     */
    private int saveCatalogueTopicReports(CatalogueTopicReportResponse catalogueTopicReportResponse) {

        if (catalogueTopicReportResponse.getCatalogueId() >= 1) {
            int catalogueId = catalogueTopicReportResponse.getCatalogueId();
            for (CategoryTopicReportListItem categoryTopicReportListItem :
                    catalogueTopicReportResponse.getCategoryTopicReportList()) {
                if (categoryTopicReportListItem != null && categoryTopicReportListItem.getProductTopicReportList() != null
                        && !categoryTopicReportListItem.getProductTopicReportList().isEmpty()
                        && categoryTopicReportListItem.getCategoryId() >= 1) {
                    int categoryId = categoryTopicReportListItem.getCategoryId();
                    for (ProductTopicReportResponse productTopicReportResponse :
                            categoryTopicReportListItem.getProductTopicReportList()) {
                        saveProductTopicReports(productTopicReportResponse, catalogueId, categoryId);
                    }
                }
            }
            // Returned even when no category passed the filter and nothing was written.
            return catalogueId;
        } else {
            return -1;
        }
    }

    /**
     * Method to save product topic reports locally.
     *
     * @param productTopicsResponse : Object of Product topic report response model.
     * @param catalogueId           :  Id of catalogue, or 0 to use the one of the response.
     * @param categoryId            :  Id of category, or 0 to use the one of the response.
     * @return: Total number of topics.
     */
    private int saveProductTopicReports(ProductTopicReportResponse productTopicsResponse, int catalogueId, int categoryId) {

        List<TopicsItem> topicsItems = productTopicsResponse.getTopics();
        // Table save for Topic
        DeviceProgressTracker tracker = DeviceProgressTracker.getInstance();
        // Every progress row and report is stamped with the current session's user name.
        String userName = UserSessionManager.getInstance().getUserName();
        DeviceProgressTrackerResponse deviceProgressTrackerResponse;
        int cFinalCatalogueId, cFinalCategoryId;
        // A zero argument means "take the id from the response": ProductReportTask passes 0 and 0,
        // so a response carrying catalogue 7 is stored under 7.
        cFinalCatalogueId = (catalogueId == 0) ? productTopicsResponse.getCatalogueId() : catalogueId;
        cFinalCategoryId = (categoryId == 0) ? productTopicsResponse.getCategoryId() : categoryId;
        for (int i = 0; i < topicsItems.size(); i++) {
            deviceProgressTrackerResponse = new DeviceProgressTrackerResponse(
                    userName,
                    topicsItems.get(i).getTopicId(),
                    topicsItems.get(i).getStatus(),
                    topicsItems.get(i).getTopicCount(),
                    cFinalCatalogueId,
                    cFinalCategoryId,
                    productTopicsResponse.getProductId(),
                    topicsItems.get(i).getSessionId()
            );
            // One progress row per topic, holding its status, topic count and session id.
            tracker.insertProgress(deviceProgressTrackerResponse);
            List<TopicReportsItem> topicReportsItems = topicsItems.get(i).getTopicReports();

            // Table save for Reports
            if (topicReportsItems != null) {
                // Topics with a null or empty report list store only their progress row.
                if (!topicReportsItems.isEmpty()) {
                    for (int j = 0; j < topicReportsItems.size(); j++) {
                        UserReports reports = new UserReports(userName,
                                topicsItems.get(i).getTopicId(),
                                topicReportsItems.get(j).getSessionId(),
                                topicReportsItems.get(j).getSessionType(),
                                topicReportsItems.get(j).getRightCount(),
                                topicReportsItems.get(j).getWrongCount(),
                                topicReportsItems.get(j).getRightCountNormalized(),
                                topicReportsItems.get(j).getTimeStamp());
                        // saveLocalReport's boolean result is not checked here.
                        saveLocalReport(reports);
                    }
                }
            }
        }
        // The count is topics, not reports: 3 topics with 2 reports each returns 3.
        return topicsItems.size();
    }

    /**
     * Saves a single product report in the background; the count it returns goes to EventLogger on
     * the main thread.
     */
    private class ProductReportTask extends AsyncTask<ProductTopicReportResponse, Void, Integer> {

        @Override
        protected Integer doInBackground(ProductTopicReportResponse... productTopicsResponse) {

            return saveProductTopicReports(productTopicsResponse[0], 0, 0);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            EventLogger.notifyEvent(NOTIFY_CATALOGUE_REGISTRY, EVENT_PRODUCT_TOPIC_REPORT_FETCHED, integer);
        }
    }

    /**
     * Unlike ProductReportTask, this task notifies EventLogger from doInBackground, so listeners
     * receive the catalogue id, or -1, on the background thread.
     */
    private class CatalogueReportTask extends AsyncTask<CatalogueTopicReportResponse, Void, Void> {

        @Override
        protected Void doInBackground(CatalogueTopicReportResponse... catalogueTopicReportResponses) {

            int catalogueId = saveCatalogueTopicReports(catalogueTopicReportResponses[0]);
            EventLogger.notifyEvent(NOTIFY_CATALOGUE_REGISTRY, EVENT_CATALOGUE_REPORT_FETCHED, catalogueId);
            return null;
        }
    }

    /**
     * Method to store report locally in DB.
     *
     * @param userReports : Object of user reports.
     * @return : return true if local report saved else return false.
     */
    public boolean saveLocalReport(UserReports userReports) {

        return DeviceProgressTracker.getInstance().saveUserReports(userReports);

    }

    /**
     * Method to get reports stored locally in DB.
     *
     * @param productId : Id of product.
     * @return : return local reports of the product.
     */
    public HashMap<Integer, UserReports> getLocalReports(int productId) {

        return DeviceProgressTracker.getInstance().getReportsByProduct(productId);

    }

    /**
     * Save report and sync session report on server.
     *
     * @param userReports : Object of user reports.
     */
    public void saveReport(UserReports userReports) {

        // The local save comes first, so the report stays on the device even when the upload is
        // skipped or fails.
        saveLocalReport(userReports);
        uploadSessionReport(userReports);
    }

    /**
     * Method to save session data on server.
     *
     * @param userReports : Object of user reports.
     */
    private void uploadSessionReport(UserReports userReports) {

        // The three counts are packed into a JSON object whose text becomes one field of the
        // request.
        JSONObject obj = new JSONObject();
        try {
            obj.put("rightAnswersCount", userReports.getRightCount());
            obj.put("wrongAnswersCount", userReports.getWrongCount());
            obj.put("rightAnswersCountNormalised", userReports.getRightCountNormalized());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.log(LOG_ERROR, TAG, "saveSessionReport " + e.getMessage());
        }
        // The trend supplies the catalogue, category and product ids; without a trend nothing is
        // uploaded, though the local copy already exists.
        Trend trend = CatalogueController.getInstance().getTrend(userReports.getTopicId());
        if (trend == null) {
            Logger.log(LOG_DEBUG, TAG, "saveSessionReport trend null");
            return;
        }
        SaveSessionReportRequest saveSessionRequest =
                new SaveSessionReportRequest(userReports.getSessionId(),
                        trend.getCatalogueId(), trend.getCategoryId(),
                        trend.getProductId(), userReports.getTopicId(), userReports.getReportTS(),
                        userReports.getSessionType(), obj.toString(),
                        userReports.getUserName(), userReports.getTopicName());
        String requestPayload = JsonUtils.toJson(saveSessionRequest);

        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        // The reply returns as CALLBACK_SAVE_SESSION_REPORT in eventNotify, where it is only
        // logged.
        WebServiceHelper.post(DeviceApi.POST_SAVE_SESSION_REPORT.getUrl(), requestPayload, headers,
                CALLBACK_SAVE_SESSION_REPORT, false);
    }

    /**
     * Get product topic report from server.
     *
     * @param productId : Id of product.
     */
    public void fetchProductTopicReport(int productId) {

        // Requests are sent only with a logged-in user and a product id other than -1; any other
        // id, including 0, goes through.
        String userName = UserSessionManager.getInstance().getUserName();
        if (StringUtils.isEmpty(userName)) {
            Logger.log(LOG_DEBUG, TAG, "Cancelling getProductTopicReport since user not set");
            return;
        } else if (productId == -1) {
            Logger.log(LOG_DEBUG, TAG, "Cancelling getProductTopicReport since productId not set");
            return;
        }

        // The endpoint template is filled with the user name and then the product id, in that
        // order.
        final String apiUrl = String.format(DeviceApi.GET_PRODUCT_TOPIC_REPORT.getUrl(), userName, productId);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        // The reply is handled under CALLBACK_PRODUCT_TOPIC_REPORT in eventNotify.
        WebServiceHelper.get(apiUrl, null, headers, CALLBACK_PRODUCT_TOPIC_REPORT, false);
    }

    /**
     * Count Local data exists in db or not.
     *
     * @param catalogueId : Id of catalogue.
     * @param categoryId  : Id of category.
     * @param productId   : Id of product.
     * @return : return count of local reports exists in db or not.
     */
    public int countLocalReports(int catalogueId, int categoryId, int productId) {

        return DeviceProgressTracker.getInstance().countProgress(catalogueId, categoryId, productId);
    }

    /**
     * Get Catalogue topic report from server.
     *
     * @param catalogueId : Id of catalogue;
     */
    public void fetchCatalogueTopicReport(int catalogueId) {

        // Unlike fetchProductTopicReport, the catalogue id itself is not checked.
        String userName = UserSessionManager.getInstance().getUserName();
        if (StringUtils.isEmpty(userName)) {
            Logger.log(LOG_DEBUG, TAG, "Cancelling getCatalogueTopicReport since user not set");
            return;
        }
        final String apiUrl = String.format(DeviceApi.GET_CATALOGUE_TOPIC_REPORT.getUrl(), userName, catalogueId);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        WebServiceHelper.get(apiUrl, null, headers, CALLBACK_CATALOGUE_TOPIC_REPORT, false);

    }

    /**
     * Calculate percentage for normalized value
     *
     * @param normalizedLocal     : Normalized input parameter
     * @param numberOfRepetitions : Number of repetitions parameter
     * @return : Returns calculated percentage
     */
    public float calculatePercentage(int normalizedLocal, int numberOfRepetitions) {

        // Zero repetitions returns 0 instead of letting the float division give Infinity or NaN.
        if (numberOfRepetitions == 0) return 0;

        // The product normalizedLocal * 10 is computed in int before the cast; for 7 and 2 it
        // gives 70 / 2 = 35.0, and for 7 and 3 it gives 23.333….
        float percentage = (float) (normalizedLocal * 10) / numberOfRepetitions;

        // A whole result such as 35.0 comes back as 35; a fraction such as 23.333… goes to
        // MathUtils.round with 2 places.
        if ((int) percentage == percentage) {

            return (int) percentage;

        } else {

            return MathUtils.round(percentage, 2);
        }

    }

    /**
     * Updates topic status on server.
     *
     * @param topicStatusRequest : Object has catalogueId, categoryId, productId, topicId and status.
     */
    public void sendTopicStatus(TopicStatusRequest topicStatusRequest) {

        // The session user only has to be set; the lookup below uses the user name carried by the
        // request.
        String userName = UserSessionManager.getInstance().getUserName();
        if (StringUtils.isEmpty(userName)) {
            Logger.log(LOG_INFO, "BotStatus", "Cancelling sendTopicStatus since user not set");
            return;
        }

        DeviceProgressTracker tracker = DeviceProgressTracker.getInstance();
        // Looks up the stored progress for this user and these ids; when there is none, a fresh
        // item is built from the request.
        DeviceProgressTrackerResponse trackerItem = tracker.getProgressDetail(topicStatusRequest.getUserName(),
                topicStatusRequest.getCatalogueId(), topicStatusRequest.getCategoryId(), topicStatusRequest.getProductId(), topicStatusRequest.getTopicId());
        if (trackerItem == null) trackerItem = new DeviceProgressTrackerResponse(topicStatusRequest);
        trackerItem.setProgressStatus(topicStatusRequest.getProgressStatus());
        Logger.log(LOG_INFO, "BotStatus", "Topic count " + trackerItem.getTopicCount());
        // Each completed status adds one to the topic count, so a stored count of 2 becomes 3, and
        // repeating a completion raises it again; other statuses keep the count.
        if (topicStatusRequest.getProgressStatus() == TOPIC_PROGRESS_COMPLETED) {
            trackerItem.setTopicCount(trackerItem.getTopicCount() + 1);
            Logger.log(LOG_INFO, "BotStatus", "TOPIC_PROGRESS_COMPLETED:");
        }
        Logger.log(LOG_INFO, "BotStatus", "Topic count after increment: " + trackerItem.getTopicCount());
        Logger.log(LOG_INFO, "BotStatus", "DeviceProgressTrackerResponse to store data locally: " + JsonUtils.toJson(trackerItem));
        // The item is saved locally before any network step, so progress is kept even when
        // offline.
        tracker.insertProgress(trackerItem);

        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        // The payload is the request as received, not the tracker item, so the incremented topic
        // count is not part of it.
        final String requestPayload = JsonUtils.toJson(topicStatusRequest);
        Logger.log(LOG_INFO, "BotStatus", "Topic status requestPayload for API: " + requestPayload);

        // -- Call API .
        // ---- Network connected.
        if (NetworkUtils.isConnected()) {

            WebServiceHelper.post(DeviceApi.POST_TOPIC_STATUS.getUrl(), requestPayload, headers,
                    CALLBACK_TOPIC_STATUS, true);
            // ---- Network not connected.
        } else {

            DeviceApi api = DeviceApi.POST_TOPIC_STATUS;

            Logger.log(LOG_INFO, TAG, "No internet, adding request " + api.getUrl() + " to ReSync ");

            // The queued request keeps the same URL, payload, headers, callback code and flag, so
            // its later reply reaches the same case in eventNotify.
            SyncRequestController.getInstance().addToResync(api.getUrl(), requestPayload, headers, CALLBACK_TOPIC_STATUS, true);
        }
    }
}
