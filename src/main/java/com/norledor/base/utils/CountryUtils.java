/*
 * Returns the device's two-letter country code in lower case, preferring the SIM's country and
 * falling back to the network's country only on non-CDMA phones.
 */
package com.norledor.base.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryUtils {
    /**
     * A SIM value of "US" gives "us". With no usable SIM value, a GSM network reporting "DE" gives
     * "de". Any exception, or no two-letter value from either source, yields an empty string.
     */
    public static String getCountryCode(Context context) {
        String code = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = telephonyManager.getSimCountryIso();  // SIM value
            if (simCountry != null && simCountry.length() == 2) {
                code = simCountry.toLowerCase(Locale.US);
            } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = telephonyManager.getNetworkCountryIso();  // network value
                if (networkCountry != null && networkCountry.length() == 2) {
                    code = networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception ignored) {
        }
        return code;
    }
}
