/*
 * Collects the settings of one web-service call, then builds the WebServiceRequest subclass that
 * matches the HTTP method. It copies the id, headers, body variants, verbosity, timeout and params
 * onto that request.
 */
package com.dordavia.sling.api;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class WebServiceRequestBuilder {

    public enum HttpMethod {
        GET, HEAD, POST, PUT,
        PATCH, DELETE, OPTIONS, TRACE,
    }

    private String url;
    private HttpMethod method;

    private int requestId;
    private String body;
    private HashMap<String, Object> params;
    private HashMap<String, Object> jsonBody;
    private HashMap<String, String> headers;
    private List<NameValuePair> formParams;
    private boolean verbose;
    private boolean longTimeout;

    public WebServiceRequestBuilder(int requestId, String url, HttpMethod method) {
        this.requestId = requestId;
        this.url = url;
        this.method = method;
    }

    private WebServiceRequest createRequest() {
        // HEAD, OPTIONS and TRACE have no case and fall through to a GET request, as would any
        // method added to the enum without a case.
        switch (method) {
            case GET:
                return new GetRequest(url);
            case POST:
                return new PostRequest(url);
            case PUT:
                return new PutRequest(url);
            case DELETE:
                return new DeleteRequest(url);
            case PATCH:
                return new PatchRequest2(url);
        }
        return new GetRequest(url);
    }

    public WebServiceRequest build() {
        WebServiceRequest req = createRequest();
        req.setRequestId(requestId);
        // Headers are merged over the defaults the request's constructor already set; null fields
        // leave the request's matching value unset.
        req.addHeaders(headers);
        req.setBody(body);
        req.setJsonBody(jsonBody);
        req.setVerbose(verbose);
        // Only true switches to the long read timeout; false keeps the 60-second default.
        if (longTimeout) {
            req.setLongResponseTimeout();
        }
        req.setFormParams(formParams);
        req.setParams(params);
        return req;
    }

    /**
     * Unlike the other setters, this one returns nothing, so it cannot be chained.
     */
    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public WebServiceRequestBuilder setHeaders(HashMap<String, String> headers) {
        // The map is kept by reference until build, so changes made to it before build are
        // included.
        this.headers = headers;
        return this;
    }

    public WebServiceRequestBuilder setBody(String body) {
        this.body = body;
        return this;
    }

    public WebServiceRequestBuilder setJsonBody(HashMap<String, Object> jsonBody) {
        this.jsonBody = jsonBody;
        return this;
    }

    public WebServiceRequestBuilder setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public WebServiceRequestBuilder setLongTimeout(boolean longTimeout) {
        this.longTimeout = longTimeout;
        return this;
    }
}
