package au.com.prirerex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Simplistic shared preferences 
 *
 */

public class SharedPrefUtils {

    /**
     * Retrieves a String from shared preferences.
     *
     * @param context
     * @param preferenceName
     * @return the stored value, or null if not set
     */
    public static String getString(Context context, String preferenceName, String prefIdentifier) {
        // prefIdentifier names the preferences file, and MODE_PRIVATE keeps it readable only by
        // this app.
        SharedPreferences settings = context.getSharedPreferences(prefIdentifier, Context.MODE_PRIVATE);
        return settings.getString(preferenceName, null);
    }


    /**
     * get a boolean value for a given key
     *
     * @param context
     * @param preferenceName
     * @return the stored value, or false if not set
     */
    public static boolean getBoolean(Context context, String preferenceName, String prefIdentifier) {
        SharedPreferences settings = context.getSharedPreferences(prefIdentifier, Context.MODE_PRIVATE);
        // A missing key and a stored false both return false.
        return settings.getBoolean(preferenceName, false);
    }


    /**
     * Saves a String inside a shared preferences
     *
     * @param context
     * @param preferenceName
     */

    public static void setValue(Context context, String preferenceName, String value, String prefIdentifier) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefIdentifier, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // Android treats a null value as removing the key, so getString then returns null.
        sharedPreferencesEditor.putString(preferenceName, value);
        // apply() updates memory at once and writes to disk in the background, so a following get
        // sees the new value without blocking.
        sharedPreferencesEditor.apply();
    }


    /**
     * set a boolean value
     *
     * @param context
     * @param preferenceName
     */

    public static void setValue(Context context, String preferenceName, boolean value, String prefIdentifier) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefIdentifier, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean(preferenceName, value);
        sharedPreferencesEditor.apply();
    }
}
