/*
 * Reads and writes int values in the app-private shared preferences file named "preferences".
 */
package com.Renrivo.android.slitte.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static int getPreference(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    /**
     * apply writes to disk in the background, while a read right after already sees the new value.
     */
    public static void setPreference(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }
}
