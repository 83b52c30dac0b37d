/*
 * Holds one country's ISO code, name, calling code, phone-number pattern and currency symbol. It
 * also resolves the country's flag drawable and supplies a fallback number pattern.
 */
package com.dordavia.sling.model;

import android.content.Context;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.util.StringUtils;

import java.util.Locale;

public class Country {

    private String mISOCode;
    private String mName;
    private String mCallingCode;
    private String mMobileNumberFormat;
    private String mCurrencySymbol;

    public Country(String isoCode, String countryName, String callingCode, String mobileNumberFormat, String currencySymbol) {
        mISOCode = isoCode;
        mName = countryName;
        mCallingCode = callingCode;
        mMobileNumberFormat = mobileNumberFormat;
        mCurrencySymbol = currencySymbol;
    }

    public String getCallingCode () {
        return mCallingCode;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public int getFlagResId () {
        Context appContext = UtterApp.appContext;
        // Lowercases with Locale.ROOT so the name does not change with the device language. ISO
        // code IN looks up country_in, and a null code throws here.
        String resourceName = String.format("country_%s", mISOCode.toLowerCase(Locale.ROOT));
        int resId = appContext.getResources().getIdentifier(resourceName, "drawable",
                                appContext.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so unknown countries get a
        // transparent color instead of a missing resource.
        return resId != 0 ? resId : android.R.color.transparent;
    }

    public String getISOCode() {
        return mISOCode;
    }

    public String getMobileNumberFormat() {
        //giving higher priority for the given regular expression.
        //if not available taking the default regular expression
        if(StringUtils.isEmpty(mMobileNumberFormat)){
            // The default pattern is a nonzero first digit followed by 5 to 12 digits, so 6 to 13
            // digits in all. For example, 9876543210 matches and 0123456 does not.
            return "^[1-9]\\d{5,12}$";
        }
        return mMobileNumberFormat;
    }

    public String getName() {
        return mName;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.mCurrencySymbol = currencySymbol;
    }
}
