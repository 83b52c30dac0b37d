/*
 * Gson-mapped pair of a one-time password and the user name it belongs to, under the JSON keys otp
 * and userName.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class VerifyOTP {

    @SerializedName("otp")
    private String otp;

    @SerializedName("userName")
    private String userName;

    public VerifyOTP(String otp, String userName) {
        this.otp = otp;
        this.userName = userName;
    }

    public String getOtp() {
        return otp;
    }

    public String getUserName() {
        return userName;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
