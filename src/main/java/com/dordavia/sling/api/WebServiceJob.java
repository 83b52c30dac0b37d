package com.dordavia.sling.api;

import android.util.Log;

import com.dordavia.sling.util.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Runs a WebServiceRequest as a serializable job and reports through the callback.
 */
public class WebServiceJob extends c.d.a.a.d implements Serializable {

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
        // Taken from the request once and attached to every result this job reports.
        this.params = request.getParams();
    }

    private static c.d.a.a.h createJobParams(int requestId) {
        c.d.a.a.h params = new c.d.a.a.h(1);
        params.i();
        params.h();
        params.a("" + requestId);
        return params;
    }

    @Override
    protected void h() {
        c.f.a.a.c.e(Log.DEBUG, "WebServiceJob", "Job cancelled ");
        // Sends a type-1 result with no status or body so listeners waiting on this id still get
        // an answer.
        callback.onResult(new WebServiceResult(1, null, requestId, params));
    }

    @Override
    protected c.d.a.a.j m(Throwable throwable, int runCount, int maxRunCount) {
        return super.m(throwable, runCount, maxRunCount);
    }

    @Override
    public void i() {
        // Blocks this job's thread, including the request's own three attempts.
        HttpResponse result = request.executeWithRetry();

        if (result != null) {
            int statusCode = result.getStatusLine().getStatusCode();
            HttpEntity entity = result.getEntity();
            String responseBody = null;
            try {
                responseBody = EntityUtils.toString(entity, "UTF-8");

            } catch (IOException e) {
                c.f.a.a.c.e(Log.ERROR, "WebServiceJob", "IOException in parsing response string :" + e.getMessage());
                // An unreadable body returns without calling the callback, so neither a result nor
                // a resync follows.
                return;
            }
            String prefix = StringUtils.buildResLogPrefix(request, requestId);
            c.f.a.a.c.e(Log.DEBUG, "WebServiceJob", prefix + statusCode + ((logBody) ? " : " + responseBody : " "));
            // Type 0 covers every HTTP response, including 4xx and 5xx, so listeners must check
            // statusCode.
            callback.onResult(new WebServiceResult(0, statusCode, responseBody, requestId, params));
        } else {
            // A null response means every attempt failed. The default callback queues it for
            // resync.
            callback.onRequestFailed(request);
        }
    }

    @Override
    public void g() {
    }
}
