/*
 * Static wrappers over one private SharedPreferences file named "preference", looked up through
 * the App instance on every call. Writes go through apply(), so memory is updated at once and the
 * disk later, without blocking the caller.
 */
package com.beldarex.loveeditor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldarex.loveeditor.App;

/**
 * The app's settings. A missing string reads as "". Safe to call from any thread.
 */
public class Preference {

    private static SharedPreferences sp() {
        return App.getInstance().getSharedPreferences("preference", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return sp().getString(key, "");
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    /**
     * defValue comes back when the key is absent.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }
}
