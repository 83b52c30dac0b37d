package com.dordavia.sling.model;

import java.util.HashMap;

/**
 * Holds the parts of an HTTP request (timestamp, URL, method, payload, headers) with a request
 * code and a flag for whether its response was logged.
 */
public class SyncRequest {

	/**
	 * Timestamp is kept as a string in whatever format the caller passed in.
	 */
	private String timestamp;

	private String url;

	private String requestMethod;

	private String requestPayload;

	private HashMap<String, String> requestHeaderMap;

	private int requestCode;

	private boolean isResponseLogged;

	public SyncRequest(String timestamp, String url, String requestMethod, String requestPayload, HashMap<String, String> requestHeaderMap,
			int requestCode, boolean isResponseLogged) {

		this.timestamp = timestamp;
		this.url = url;
		this.requestMethod = requestMethod;
		this.requestPayload = requestPayload;
		this.requestHeaderMap = requestHeaderMap;
		this.requestCode = requestCode;
		this.isResponseLogged = isResponseLogged;
	}

	/**
	 * @return the requestCode
	 */
	public int getRequestCode() {
		return requestCode;
	}

	/**
	 * @return the requestHeaderMap
	 */
	public HashMap<String, String> getRequestHeaderMap() {
		return requestHeaderMap;
	}

	/**
	 * @return the requestHeaderMap.
	 */
	public String getRequestHeaderString() {
		// Uses HashMap.toString, e.g. {Accept=json}; entry order is not fixed, and a null map
		// throws NullPointerException.
		return requestHeaderMap.toString();
	}

	/**
	 * @return the requestMethod
	 */
	public String getRequestMethod() {
		return requestMethod;
	}

	/**
	 * @return the requestPayload
	 */
	public String getRequestPayload() {
		return requestPayload;
	}

	/**
	 * @return the timestamp
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the isResponseLogged
	 */
	public boolean isResponseLogged() {
		return isResponseLogged;
	}

	/**
	 * @param requestCode the requestCode to set
	 */
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	/**
	 * @param requestHeaderMap the requestHeaderMap to set
	 */
	public void setRequestHeaderMap(HashMap<String, String> requestHeaderMap) {
		this.requestHeaderMap = requestHeaderMap;
	}

	/**
	 * @param requestMethod the requestMethod to set
	 */
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	/**
	 * @param requestPayload the requestPayload to set
	 */
	public void setRequestPayload(String requestPayload) {
		this.requestPayload = requestPayload;
	}

	/**
	 * @param isResponseLogged the isResponseLogged to set
	 */
	public void setResponseLogged(boolean isResponseLogged) {
		this.isResponseLogged = isResponseLogged;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		// Includes the full payload and header map; string concatenation prints a null map as null
		// instead of throwing, unlike getRequestHeaderString.
		return "SyncRequest{ timestamp=" + timestamp + ", url=" + url + ", requestMethod=" + requestMethod + ", requestPayload="
				+ requestPayload + ", requestHeaderMap=" + requestHeaderMap + ", requestCode=" + requestCode + ", isResponseLogged=" + isResponseLogged
				+ " }";
	}
}
