/*
 * Holds a Gson-mapped login reply that adds the contact number and an OTP validity flag; the flag
 * arrives as an integer and isValidOTP turns it into a boolean.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class LoginOTPResponse extends LoginResponse {
    @SerializedName("contactNo")
    private String contactNo;

    @SerializedName("isValidOTP")
    private int isValidOTP;

    public String getContactNo() {
        return contactNo;
    }

    public boolean isValidOTP() {
        return isValidOTP == 1;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }
}
