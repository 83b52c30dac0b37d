/*
 * Builds the DELETE form of a web service request from the url, requestId and headers held by
 * WebServiceRequest.
 */
package com.dordavia.sling.api;

import android.util.Log;

import java.io.Serializable;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

import core.framework.common.logging.Logger;

public class DeleteRequest extends WebServiceRequest implements Serializable {
  public DeleteRequest(String requestId) {
    super(requestId);
  }

  @Override
  protected HttpUriRequest createHttpRequest() {
    Logger.log(Log.INFO, "DeleteRequest", "REQ DELETE(" + requestId + "): " + url);
    HttpDelete request = new HttpDelete(url);
    // Runs before the copy loop, so any header it places in headers is also sent with this
    // request.
    addDefaultHeaders();
    if (headers != null) {
      for (String key : headers.keySet()) {
        request.addHeader(key, headers.get(key));
      }
    }
    return request;
  }

}
