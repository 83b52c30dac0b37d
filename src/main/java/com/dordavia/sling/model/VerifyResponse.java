/*
 * Gson-mapped verification result holding the SMS verification and returning-user flags as
 * integers, the role code and the country ISO code.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class VerifyResponse {

    /**
     * Role codes to compare against getRole; a response without a role key leaves it 0, which
     * matches neither.
     */
    public static final int ROLE_TUTOR = 1;
    public static final int ROLE_STUDENT = 2;

    @SerializedName("isSmsVerificationDone")
    private int isSmsVerificationDone;

    @SerializedName("isUserOld")
    private int isUserOld;

    @SerializedName("role")
    private int role;

    @SerializedName("countryCode")
    private String countryISOCode;

    public String getCountryISOCode() {
        return countryISOCode;
    }

    /**
     * Returned as the raw integer, unlike the SMS flag, so callers decide which values count as
     * true.
     */
    public int getIsUserOld() {
        return isUserOld;
    }

    public int getRole() {
        return role;
    }

    /**
     * Only the value 1 counts as done; 0, any other number or a missing key (default 0) gives
     * false.
     */
    public boolean isSmsVerificationDone() {
        return isSmsVerificationDone == 1;
    }

    public void setCountryISOCode(String countryISOCode) {
        this.countryISOCode = countryISOCode;
    }

    public void setIsSmsVerificationDone(int isSmsVerificationDone) {
        this.isSmsVerificationDone = isSmsVerificationDone;
    }

    public void setIsUserOld(int isUserOld) {
        this.isUserOld = isUserOld;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
