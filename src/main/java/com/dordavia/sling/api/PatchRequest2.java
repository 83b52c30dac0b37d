/*
 * Builds an HTTP PATCH request from the shared WebServiceRequest fields: it appends a query string
 * built from jsonBody to the URL, adds headers, and attaches at most one body.
 */
package com.dordavia.sling.api;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

import core.framework.common.logging.Logger;

public class PatchRequest2 extends WebServiceRequest implements Serializable {

    public PatchRequest2(String url) {
        super(url);
    }

    @Override
    protected HttpUriRequest createHttpRequest() {
        // url is reassigned before the request is built, so both the log line and the PatchRequest
        // carry the query string.
        this.url = url + buildQueryString(jsonBody);
        Logger.log(Log.INFO, "PatchRequest","REQ PATCH(" + requestId+"): " + this.url);
        HttpUriRequest request = new PatchRequest(url);

        try {
            addDefaultHeaders();
            if (headers != null){
                for (String header : headers.keySet())
                    request.addHeader(header, headers.get(header));
            }
            // The body is chosen in order: raw body first, then form params, then a non-empty
            // jsonBody.
            if (body != null) {
                StringEntity temp = new StringEntity(body, "UTF-8");
                ((PatchRequest) request).setEntity(temp);
            } else if (formParams != null) {
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(formParams, "UTF-8");
                ((PatchRequest)request).setEntity(urlEncodedFormEntity);
            } else if (jsonBody != null && !jsonBody.isEmpty()){
                entity = buildJsonEntity();
                if (entity != null)
                    ((PatchRequest) request).setEntity(entity);
            }

        } catch (UnsupportedEncodingException | JSONException e) {
            // An encoding or JSON failure is only logged, and the request is still returned, with
            // its headers but no body.
            Logger.log(Log.ERROR, "PatchRequest", "Exception in setting entity : " + e.getMessage());
        }

        return request;
    }
}
