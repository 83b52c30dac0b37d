/*
 * Wraps a WebServiceRequest as a persistent, network-requiring job, so a queued request runs when
 * the job manager schedules it. onRun makes the request with its built-in retries and reports
 * through the given callback. A response becomes a type-0 result carrying the status and body. No
 * response goes to onRequestFailed, and a cancel becomes a type-1 result.
 */
package com.dordavia.sling.api;

import core.framework.common.logging.Logger;
import android.util.Log;

import com.dordavia.sling.util.StringUtils;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class WebServiceJob extends Job implements Serializable {

    private final WebServiceRequest request;
    private HttpResponseTask.ResponseListener callback;
    private int requestId;
    private boolean logBody;
    private HashMap<String, Object> params;

    protected WebServiceJob(WebServiceRequest request, HttpResponseTask.ResponseListener callback, int requestId, boolean logBody) {
        super(createJobParams(requestId));
        this.request = request;
        this.callback = callback;
        this.requestId = requestId;
        this.logBody = logBody;
        // Params are captured at construction and copied into every result, including the one sent
        // on cancel.
        this.params = request.getParams();
    }

    private static Params createJobParams(int requestId) {
        // Priority is 1, and the tag is the request id as text, so jobs can be looked up or
        // cancelled by id through the job manager.
        Params params = new Params(1);
        params.requireNetwork();
        params.persist();
        params.addTags("" + requestId);
        return params;
    }

    @Override
    protected void onCancel() {
        Logger.log(Log.DEBUG, "WebServiceJob", "Job cancelled ");
        callback.onResult(new WebServiceResult(1, null, requestId, params));
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    @Override
    public void onRun() {
        // Blocks this worker thread for up to three attempts.
        HttpResponse result = request.executeWithRetry();

        if (result != null) {
            int statusCode = result.getStatusLine().getStatusCode();
            HttpEntity entity = result.getEntity();
            String responseBody = null;
            try {
                responseBody = EntityUtils.toString(entity, "UTF-8");

            } catch (IOException e) {
                Logger.log(Log.ERROR, "WebServiceJob", "IOException in parsing response string :" + e.getMessage());
                // An unreadable body is answered with a type-1 result, as a cancelled job is; the
                // server has the request, so it is not queued for resync.
                callback.onResult(new WebServiceResult(1, null, requestId, params));
                return;
            }
            String prefix = StringUtils.buildResLogPrefix(request, requestId);
            Logger.log(Log.DEBUG, "WebServiceJob", prefix + statusCode + ((logBody) ? " : " + responseBody : " "));
            // Any HTTP status, error codes included, counts as a type-0 result; callers decide
            // what to do from the status code.
            callback.onResult(new WebServiceResult(0, statusCode, responseBody, requestId, params));
        } else {
            callback.onRequestFailed(request);
        }
    }

    @Override
    public void onAdded() {
    }
}
