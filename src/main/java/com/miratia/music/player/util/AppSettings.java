/*
 * Reads and writes the app's settings through one private SharedPreferences file, looked up by
 * name on each call.
 */
package com.miratia.music.player.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in one SharedPreferences file. Each read falls back to the given default when
 * the key has not been stored yet.
 */
public final class AppSettings {
    private static SharedPreferences getPreferences(Context context) {
        // Every setting shares this one file name, so keys must be unique across the whole app.
        return context.getSharedPreferences("music_settings", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    /**
     * Stores a Boolean, an Integer or a String (any other value is stored as its string).
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // A Long or a Float is stored here as text and reads back only with getString; a null
            // value is stored as the text "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk in the background, but reads made right after it already see the
        // new value.
        editor.apply();
    }
}
