/*
 * Login request that adds a one-time password, sent under the JSON key otp, to the LoginRequest
 * fields.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class LoginOTPRequest extends LoginRequest{

	@SerializedName("otp")
	private String otp;

	public LoginOTPRequest(String deviceId, String userName, String password, int studentEnv,
						   String otp, InstallReferrerInfo installReferrerInfo) {
		super(deviceId, userName, password, studentEnv, installReferrerInfo);
		this.otp = otp;
	}
}
