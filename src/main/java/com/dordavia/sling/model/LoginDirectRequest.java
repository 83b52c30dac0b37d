/*
 * Login request built in one of three ways, each adding a loginType and a signupMethod to the
 * LoginRequest base: by credentials, by a Facebook id, or by a Google id with an email. String
 * fields that a constructor does not set stay null, so only the values for that login path are
 * filled.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class LoginDirectRequest extends LoginRequest {

	@SerializedName("emailId")
	private String emailId;

	@SerializedName("fullName")
	private String fullName;

	@SerializedName("loginType")
	private int loginType;

	@SerializedName("facebookId")
	private String facebookId;

	@SerializedName("googleId")
	private String googleId;

	@SerializedName("profilePicUrl")
	private String profilePicUrl;

	@SerializedName("signupMethod")
	private String signupMethod;

	public LoginDirectRequest(String deviceId, String userName, String password, int studentEnv,
							  int loginType, String signupMethod, InstallReferrerInfo installReferrerInfo) {
		super(deviceId, userName, password, studentEnv, installReferrerInfo);
		this.loginType = loginType;
		this.signupMethod = signupMethod;
	}

	public LoginDirectRequest(String mobileNumber, String countryCode, int studentEnv,
							  int loginType, String facebookId, String fullName, String profilePicUrl,String signupMethod,InstallReferrerInfo installReferrerInfo){
		// Passes null, the mobile number and the country code in the three slots that the
		// credentials constructor fills with deviceId, userName and password.
		super(null,mobileNumber,countryCode,studentEnv,installReferrerInfo);
		this.loginType = loginType;
		this.facebookId = facebookId;
		this.fullName = fullName;
		this.profilePicUrl = profilePicUrl;
		this.signupMethod = signupMethod;
	}

	/**
	 * This is told apart from the Facebook constructor only by its extra emailId argument: ten
	 * parameters against nine.
	 */
	public LoginDirectRequest(String mobileNumber, String countryCode, int studentEnv,
							  int loginType, String googleId, String fullName,
							  String emailId,
							  String profilePicUrl,String signupMethod,InstallReferrerInfo installReferrerInfo){
		super(null, mobileNumber, countryCode, studentEnv,installReferrerInfo);
		this.loginType = loginType;
		this.googleId = googleId;
		this.fullName = fullName;
		this.emailId= emailId;
		this.profilePicUrl = profilePicUrl;
		this.signupMethod = signupMethod;
	}
}
