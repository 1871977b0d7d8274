/*
 * Typed read and write access to the default SharedPreferences, fetched on every call from
 * AppContextHolder's context, so AppContextHolder.setContext must have run before any method here.
 * Methods ending in Resource resolve the key from a string resource id, the others take the
 * literal key, so both forms reach the same stored value. putValue chooses the setter from the
 * runtime type of the value and writes synchronously with commit; getters return the caller's
 * default when the key is absent.
 */
package com.talterio.helpers.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.log.Logger;

public class PreferenceUtils {

    public static void putResourceValue(int resourceId, Object pValue) {
        // The resource id is turned into its key string first, so this is equivalent to putValue
        // with that literal key.
        putValue(AppContextHolder.getInstance().getContext().getString(resourceId), pValue);
    }

    /**
     * @param key    preference key
     * @param object value
     */
    public static void putValue(String key, Object object) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getContext());

        // Each branch opens its own editor and commits, blocking until the write completes. Any
        // other type is not stored: a Double such as 1.5, or null (which fails every instanceof),
        // only produces a warning.
        if (object instanceof String) {
            prefs.edit().putString(key, (String) object).commit();
        } else if (object instanceof Integer) {
            prefs.edit().putInt(key, (Integer) object).commit();
        } else if (object instanceof Boolean) {
            prefs.edit().putBoolean(key, (Boolean) object).commit();
        } else if (object instanceof Float) {
            prefs.edit().putFloat(key, (Float) object).commit();
        } else if (object instanceof Long) {
            prefs.edit().putLong(key, (Long) object).commit();
        } else {
            Logger.warn("UNKNOWN TYPE OF VALUE");
        }

    }


    public static String getStringResource(int resourceId, String defaultValue) {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // SharedPreferences throws ClassCastException if the key holds a non-String value, for
        // example an Integer written by putValue.
        return prefs.getString(c.getString(resourceId), defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString(key, defaultValue);
    }

    public static int getIntResource(int resourceId, int defaultValue) {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getInt(c.getString(resourceId), defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getInt(key, defaultValue);
    }


    public static boolean getBooleanResource(int resourceId, boolean defaultValue) {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean(c.getString(resourceId), defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean(key, defaultValue);
    }

    public static long getLongResource(int resourceId, long defaultValue) {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        long r = defaultValue;
        // Only Resources.NotFoundException from an unknown resource id is absorbed, leaving r at
        // defaultValue; a value of another type under the key still throws.
        try {
            r = prefs.getLong(c.getString(resourceId), defaultValue);
        } catch (Resources.NotFoundException e) {
        }
        return r;
    }

    public static long getLong(String key, long defaultValue) {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        long r = defaultValue;
        try {
            r = prefs.getLong(key, defaultValue);
        } catch (Resources.NotFoundException e) {
        }
        return r;
    }

    public static void removePreference(String key) {
        Context c = AppContextHolder.getInstance().getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // commit writes synchronously; removing a key that is not present leaves the preferences
        // unchanged.
        prefs.edit().remove(key).commit();
    }


}
