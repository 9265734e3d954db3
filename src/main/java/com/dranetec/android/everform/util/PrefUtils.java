package com.dranetec.android.everform.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's flags in the default shared preferences, keyed by the PrefKey name.
 */
public final class PrefUtils {

    private PrefUtils() { }

    public static boolean get(Context context, PrefKey.Boolean key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key.name(), defValue);
    }

    public static void put(Context context, PrefKey.Boolean key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key.name(), value);
        editor.commit();
    }
}
