/*
 * Wraps one private preferences file for key-value storage, with a shared instance set up by init
 * and read by getInstance; every put commits at once.
 */
package com.norledor.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    public SharedPreferences preferences;
    private static SharedPreferencesHelper instance;
    private SharedPreferences.Editor editor;

    private static String prefsName = "Shared_preferences";

    public SharedPreferencesHelper(Context context) {
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static void init(Context context) {
        instance = new SharedPreferencesHelper(context);
    }

    /**
     * Returns null until init has run, which BaseApplication.onCreate does.
     */
    public static SharedPreferencesHelper getInstance() {
        return instance;
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns 0 both for a missing key and when the stored value is not an int, because the
     * resulting exception is caught.
     */
    public int getInt(String key) {
        int value = 0;
        try {
            value = preferences.getInt(key, 0);
        } catch (Exception e) {

        }

        return value;
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }


    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null for a missing key or for a value stored under another type.
     */
    public String getString(String key) {
        String value = null;
        try {
            value = preferences.getString(key, null);
        } catch (Exception ignored) {

        }
        return value;
    }
}
