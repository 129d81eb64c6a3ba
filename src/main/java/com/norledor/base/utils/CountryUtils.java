package com.norledor.base.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryUtils {
    /**
     * Returns a lowercase two-letter code, or "" when none is found or any call throws.
     */
    public static String getCountryCode(Context context) {
        String code = "";
        try {
            TelephonyManager tele = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String code1 = tele.getSimCountryIso();  // SIM value
            // The SIM country is preferred. The network country is used only as a fallback and is
            // skipped on CDMA phones.
            if (code1 != null && code1.length() == 2) {
                // Locale.US keeps the conversion the same on every device locale, for example "US"
                // → "us".
                code = code1.toLowerCase(Locale.US);
            } else if (tele.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String code2 = tele.getNetworkCountryIso();  // network value
                if (code2 != null && code2.length() == 2) {
                    code = code2.toLowerCase(Locale.US);
                }
            }
        } catch (Exception ignored) {
        }
        return code;
    }
}
