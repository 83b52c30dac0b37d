/*
 * Builds an HTTP POST request from the shared WebServiceRequest fields, adding default and custom
 * headers and at most one entity.
 */
package com.dordavia.sling.api;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

import core.framework.common.logging.Logger;

public class PostRequest extends WebServiceRequest implements Serializable {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected HttpUriRequest createHttpRequest() {
        Logger.log(Log.INFO, "PostRequest","REQ POST(" + requestId+"): " + this.url);
        // Unlike the PATCH builder, the URL is used as it is, with no query string added.
        HttpPost request = new HttpPost(url);
		
		try {
            addDefaultHeaders();
			if (headers != null){
                for (String header : headers.keySet())
                    request.addHeader(header, headers.get(header));
            }

            // Raw body wins over form params, which win over a non-empty jsonBody; with none of
            // them set, the POST has no entity.
            if (body != null) {
                StringEntity temp = new StringEntity(body, "UTF-8");
                request.setEntity(temp);
            } else if (formParams != null) {
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(formParams, "UTF-8");
				request.setEntity(urlEncodedFormEntity);
			} else if (jsonBody != null && !jsonBody.isEmpty()) {
                entity = buildJsonEntity();
                if (entity != null)
                    request.setEntity(entity);
            }

		} catch (UnsupportedEncodingException | JSONException e) {
            // On an encoding or JSON failure, the error is logged and the request is returned with
            // its headers but without an entity.
            Logger.log(Log.ERROR, "PostRequest", "Exception in setting entity : " + e.getMessage());
        }
		
		return request;
    }
}
