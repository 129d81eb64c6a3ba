/*
 * Stores the chosen ad provider and the time of the last config fetch in a private preferences
 * file, behind a single instance built from the application context.
 */
package com.norledor.base.ads;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPreferences {

    private static AdPreferences instance;

    private final String prefsName = "ads_config";
    private final String valueKey = "ads_value";
    private final String timeStampKey = "ads_time_stamp";

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;


    public static AdPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AdPreferences(context.getApplicationContext());
        }
        return instance;
    }

    private AdPreferences(Context context) {
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * The default is ADMOB's ordinal, 1, so ADMOB is used before any config is stored. Only 1 maps
     * to ADMOB; 0, 2 or any other value gives START_APP.
     */
    protected AdManager.AdProvider getAdProvider() {
        int value = preferences.getInt(valueKey, AdManager.AdProvider.ADMOB.ordinal());

        AdManager.AdProvider provider;
        switch (value) {
            case 1:
                provider = AdManager.AdProvider.ADMOB;
                break;
            default:
                provider = AdManager.AdProvider.START_APP;
                break;
        }

        return provider;
    }

    /**
     * Negative values are stored as 0, which getAdProvider reads as START_APP; commit writes
     * synchronously.
     */
    protected void setAdProvider(int value) {
        if (value < 0) {
            value = 0;
        }

        editor.putInt(valueKey, value).commit();
    }

    protected void setTimeStamp(long timeStamp) {
        editor.putLong(timeStampKey, timeStamp);
        editor.commit();
    }

    protected long getTimeStamp() {
        return preferences.getLong(timeStampKey, 0);
    }
}
