package com.dordavia.sling.api;

import java.util.HashMap;

/**
 * Outcome passed to listeners. Fields are set only in the constructors.
 */
public class WebServiceResult {

    /**
     * The type of result: 0 for success, 1 for failure.
     */
    private int type = -1;
    /**
     * The HTTP status code (e.g. 200, 404) of the response.
     */
    private int statusCode = -1;
    /**
     * The body of the response.
     */
    private Object body;
    /**
     * The id of the request this result belongs to.
     */
    private int requestId = -1;
    /**
     * The parameters of the originating request.
     */
    private HashMap<String, Object> params;

    public WebServiceResult(int type, int status, Object body, int idRequest, HashMap<String, Object> params) {
        super();
        this.type = type;
        this.statusCode = status;
        this.body = body;
        this.requestId = idRequest;
        this.params = params;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getType() {
        return type;
    }

    public Object getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Leaves statusCode at -1. WebServiceJob uses this form when there is no HTTP response.
     */
    public WebServiceResult(int type, Object body, int idRequest, HashMap<String, Object> params) {
        super();
        this.type = type;
        this.body = body;
        this.requestId = idRequest;
        this.params = params;
    }
}
