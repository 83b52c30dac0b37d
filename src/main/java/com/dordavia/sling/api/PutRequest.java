/*
 * Builds the Apache HttpPut for a PUT web-service request. It refreshes the default headers,
 * copies every header onto the request and attaches at most one body. A raw string body wins, then
 * URL-encoded form parameters, then a JSON object built from the JSON map.
 */
package com.dordavia.sling.api;

import core.framework.common.logging.Logger;
import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

public class PutRequest extends WebServiceRequest implements Serializable {

    public PutRequest(String url){
        super(url);
    }

    @Override
    protected HttpUriRequest createHttpRequest() {

        Logger.log(Log.INFO, "PutRequest", "REQ PUT(" + requestId + "): " + url);
        HttpPut request = new HttpPut(url);
        try {
            // This runs again at build time, so the default values, uid included, reflect the
            // session when the request is created and overwrite any caller header with the same
            // key.
            addDefaultHeaders();
            if (headers != null) {
                for (String headerKey : headers.keySet()) {
                    request.addHeader(headerKey, headers.get(headerKey));
                }
            }
            if (body != null) {
                StringEntity entity = new StringEntity(body, "UTF-8");
                request.setEntity(entity);
            } else if (formParams != null) {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, "UTF-8");
                request.setEntity(entity);
            } else if (jsonBody != null && !jsonBody.isEmpty()) {
                entity = buildJsonEntity();
                if(entity!=null) {
                    request.setEntity(entity);
                }
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            // An encoding or JSON failure is only logged, and the request is still returned with
            // its headers but with no body.
            Logger.log(Log.ERROR, "PutRequest", "Exception in setting entity : " + e.getMessage());
        }
        return request;
    }
}
