/*
 * Builds the GET form of a web service request, sending the request body as a query string rather
 * than as an entity.
 */
package com.dordavia.sling.api;

import android.util.Log;

import java.io.Serializable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import core.framework.common.logging.Logger;

public class GetRequest extends WebServiceRequest implements Serializable {

  public GetRequest(String requestId) {
    super(requestId);
  }

  @Override
  protected HttpUriRequest createHttpRequest() {
    // Overwrites the url field itself, so both the logged URL and the requested URL include the
    // query string.
    url = url + buildQueryString(jsonBody);
    Logger.log(Log.INFO, "GetRequest", "REQ GET(" + requestId + "): " + url);
    HttpUriRequest request = new HttpGet(url);
    if (headers != null) {
      for (String key : headers.keySet()) {
        request.addHeader(key, headers.get(key));
      }
    }
    return request;
  }

}
