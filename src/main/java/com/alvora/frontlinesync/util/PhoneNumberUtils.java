package com.alvora.frontlinesync.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneNumberUtils {

    /**
     * The number in international form, read in the country of the SIM, else of the network, else
     * the stored fallback country: E.164 (+254712345678) to store, or the international format
     * (+254 712 345678) to display. A number that is not a valid phone number, such as a short code
     * or a sender name, comes back as given.
     */
    public static String getInternationalPhoneNumber(Context context, String number, boolean forDisplay) {
        if (number == null) {
            return null;
        }
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(number, getCountryIso(context));
            if (!phoneNumberUtil.isValidNumber(phoneNumber)) {
                return number;
            }
            return phoneNumberUtil.format(phoneNumber, forDisplay
                    ? PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL : PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return number;
        }
    }

    private static String getCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager.getSimCountryIso();
        if (countryIso == null || countryIso.isEmpty()) {
            countryIso = telephonyManager.getNetworkCountryIso();
        }
        if (countryIso == null || countryIso.isEmpty()) {
            countryIso = PreferenceUtils.getString(context, PreferenceUtils.FALLBACK_COUNTRY_CODE, "ZZ");
        }
        return countryIso.toUpperCase(Locale.ROOT);
    }
}
