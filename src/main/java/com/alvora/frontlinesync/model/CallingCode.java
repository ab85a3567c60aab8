/*
 * Holds one country's name, ISO code and phone dialing code, filled either through the constructor
 * or key by key through setPropertyAndValue. The static factory builds a placeholder entry
 * labelled from the no_country_calling_code_label resource and flagged as dummy.
 */
package com.alvora.frontlinesync.model;

import android.content.Context;

import com.alvora.frontlinesync.R;

public class CallingCode {

    String countryName;
    String countryIsoCode;
    String phoneCode;

    /**
     * Has no setter; only getEmptyStateCallingCode sets it to true.
     */
    boolean dummyCallingCode = false;

    public CallingCode() {
    }

    public CallingCode(String countryName, String countryIsoCode, String phoneCode) {
        this.countryName = countryName;
        this.countryIsoCode = countryIsoCode;
        this.phoneCode = phoneCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public boolean isDummyCallingCode() {
        return dummyCallingCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCountryIsoCode(String countryIsoCode) {
        this.countryIsoCode = countryIsoCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    /**
     * Maps the keys "code", "phoneCode" and "name" to their setters. Any other key is silently
     * ignored, and a null key throws NullPointerException.
     */
    public void setPropertyAndValue(String key, String value) {
        if (key.equals("code")) {
            setCountryIsoCode(value);
        } else if (key.equals("phoneCode")) {
            setPhoneCode(value);
        } else if (key.equals("name")) {
            setCountryName(value);
        }
    }

    public static CallingCode getEmptyStateCallingCode(Context context) {
        // Uses the ISO code "ZZZZ" and an empty phone code.
        CallingCode callingCode = new CallingCode(context.getResources().getString(R.string.no_country_calling_code_label), "ZZZZ", "");
        callingCode.dummyCallingCode = true;
        return callingCode;
    }
}
