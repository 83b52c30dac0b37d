/*
 * Holds a status code and a conflict reason that Gson serializes under the keys "statusCode" and
 * "response". The fields are set only by the constructor and have no setters.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Signup results in a conflict
 */
public class SignUpConflict {

	@SerializedName("response")
	private ConflictReasonResponse response;

	@SerializedName("statusCode")
	private int statusCode;

	public SignUpConflict(int statusCode, ConflictReasonResponse response) {
		this.statusCode = statusCode;
		this.response = response;
	}

	/**
	 * @return the response
	 */
	public ConflictReasonResponse getResponse() {
		return response;
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}
}
