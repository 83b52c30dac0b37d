package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * The reply to a Facebook, Google or e-mail login adds the account's ids and the sign-up method to
 * the regular login fields, under the names LoginDirectRequest sends them.
 */
public class LoginDirectResponse extends LoginResponse {
    @SerializedName("emailId")
    private String email;

    @SerializedName("facebookId")
    private String facebookId;

    @SerializedName("googleId")
    private String googleId;

    @SerializedName("signupMethod")
    private String signupMethod;

    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getSignupMethod() {
        return signupMethod;
    }
}
