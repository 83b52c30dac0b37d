/*
 * Static entry points that turn URL, header and body arguments into a WebServiceRequest through
 * the builder. Each request is then either run at once on the AsyncTask thread pool or queued as a
 * persistent WebServiceJob. Both paths report to one shared callback: results go to the event
 * logger, and failed requests go to the resync controller with their URL, body, headers, id and
 * verbose flag.
 */
package com.dordavia.sling.api;

import core.framework.common.logging.Logger;
import android.os.AsyncTask;
import android.util.Log;

import com.dordavia.sling.controller.SyncRequestController;
import com.dordavia.sling.ui.EventLogger;

import java.io.Serializable;
import java.util.HashMap;

public class WebServiceHelper implements Serializable {

    /**
     * Shared by every request and job from this class. It holds no state, so one instance serves
     * all of them, and it is Serializable because the queued jobs keep a reference to it.
     */
    private static DefaultResponseCallback callback = new DefaultResponseCallback();

    @Deprecated
    public static void get(String url, HashMap<String, Object> params, HashMap<String, String> headers, int requestId, boolean logBody) {
        // Same as getWithOptions, with the normal 60-second read timeout.
        getWithOptions(url, params, headers, requestId, false, logBody);
    }

    @Deprecated
    public static void getWithOptions(String url, HashMap<String, Object> params, HashMap<String, String> headers, int requestId, boolean longResponseTimeout, boolean logBody) {
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(requestId, url, WebServiceRequestBuilder.HttpMethod.GET);
        builder.setHeaders(headers);
        // The params map is passed on as the JSON body map, not through setParams.
        builder.setJsonBody(params);
        builder.setVerbose(logBody);
        builder.setLongTimeout(longResponseTimeout);
        execute(builder.build());
    }

    @Deprecated
    public static void getQueued(String url, HashMap<String, Object> params, HashMap<String, String> headers, int requestId, boolean logBody) {
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(requestId, url, WebServiceRequestBuilder.HttpMethod.GET);
        builder.setHeaders(headers);
        builder.setJsonBody(params);
        builder.setVerbose(logBody);
        // There is no long-timeout option here, so the job runs with the 60-second default read
        // timeout when the job manager executes it.
        WebServiceJob webServiceJob = new WebServiceJob(builder.build(), callback, requestId, logBody);
        CommunicationController.getJobManager().addJobInBackground(webServiceJob);
    }

    @Deprecated
    public static void post(String url, String params, HashMap<String, String> headers, int requestId, boolean logBody) {
        postWithOptions(url, params, headers, requestId, false, logBody);
    }

    public static void postWithOptions(String url, String params, HashMap<String, String> headers, int requestId, boolean longResponseTimeout, boolean logBody) {
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(requestId, url, WebServiceRequestBuilder.HttpMethod.POST);
        builder.setHeaders(headers);
        builder.setBody(params);
        builder.setVerbose(logBody);
        builder.setLongTimeout(longResponseTimeout);
        execute(builder.build());
    }

    @Deprecated
    public static void postQueued(String url, final String params, HashMap<String, String> headers, final int requestId, final boolean logBody) {
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(requestId, url, WebServiceRequestBuilder.HttpMethod.POST);
        builder.setHeaders(headers);
        builder.setBody(params);
        builder.setVerbose(logBody);
        WebServiceJob webServiceJob = new WebServiceJob(builder.build(), callback, requestId, logBody);
        CommunicationController.getJobManager().addJobInBackground(webServiceJob);
    }

    /**
     * Executes the request on a background thread.
     *
     * @param request the request to execute
     */
    public static void execute(WebServiceRequest request) {
        HttpResponseTask httpResponseTask = new HttpResponseTask(request, callback);
        // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of one after another
        // on AsyncTask's default serial executor.
        httpResponseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class DefaultResponseCallback implements HttpResponseTask.ResponseListener, Serializable {

        @Override
        public void onRequestFailed(WebServiceRequest webServiceRequest) {
            Logger.log(Log.INFO, "WebServiceHelper", "Web request failure: " + webServiceRequest.getRequestId());
            SyncRequestController.getInstance().addToResync(webServiceRequest.url, webServiceRequest.body, webServiceRequest.headers, webServiceRequest.getRequestId(), webServiceRequest.isVerbose());
        }

        @Override
        public void onResult(WebServiceResult webServiceResult) {
            // Every result, whether success or failure type, goes to the event logger with event
            // code 3 and the request id.
            EventLogger.notifyEvent(3, webServiceResult.getRequestId(), webServiceResult);
        }
    }
}
