/*
 * Runs one WebServiceRequest on an AsyncTask worker thread and hands the outcome to a
 * ResponseListener. doInBackground checks connectivity, executes the request with retries and
 * reads the body as UTF-8. The result then reaches onResult on the main thread through
 * onPostExecute, or through onCancelled when the task is cancelled.
 */
package com.dordavia.sling.api;

import android.os.AsyncTask;
import android.util.Log;

import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import core.framework.common.logging.Logger;

public class HttpResponseTask extends AsyncTask<Void, Integer, WebServiceResult> {

  private final WebServiceRequest request;
  private ResponseListener listener;
  /**
   * Copied from the request's isVerbose flag. When it is set, the response body is added to the
   * debug log line.
   */
  private boolean logBody = false;

  public interface ResponseListener {
    void onResult(WebServiceResult result);

    void onRequestFailed(WebServiceRequest request);
  }

  public HttpResponseTask(final WebServiceRequest request,
                          final ResponseListener listener) {
    this.request = request;
    this.listener = listener;
    logBody = request.isVerbose();
    request.getParams();
  }

  @Override
  protected void onCancelled(WebServiceResult result) {
    listener.onResult(result);
  }

  @Override
  public void onPreExecute() {

  }

  @Override
  public void onProgressUpdate(Integer... values) {

  }

  @Override
  public WebServiceResult doInBackground(Void... paramInfo) {

    if (NetworkUtils.isConnected()) {
      HttpResponse response = this.request.executeWithRetry();

      if (response != null) {
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity serverResponse = response.getEntity();

        try {
          String resStr = EntityUtils.toString(serverResponse, HTTP.UTF_8);
          Logger.log(Log.DEBUG, "HttpResponseAsyncTask",
              StringUtils.buildResLogPrefix(this.request, this.request.getRequestId())
                  + statusCode + (logBody ? " : " + resStr : " "));
          // Status 0 marks a response whose body was read. Every other path ends in the status-1
          // result below, which has no body.
          return new WebServiceResult(0, statusCode,
              resStr, this.request.getRequestId(), this.request.getParams());
        } catch (IOException e) {
          Logger
              .log(Log.ERROR, "HttpResponseAsyncTask", "IOException in parsing response string :"
                  + e.getMessage());
        }
      } else {
        // Called on the worker thread. The status-1 result is still returned afterwards, so the
        // listener hears of a null response twice.
        listener.onRequestFailed(this.request);
      }
    }

    return new WebServiceResult(1, null,
        this.request.getRequestId(), this.request.getParams());
  }

  @Override
  public void onPostExecute(WebServiceResult response) {
    listener.onResult(response);
  }
}
