/*
 * Gives the SDK one shared handle on a private SharedPreferences file named GalberiaPreferences,
 * always opened through the application context. Reads fall back to "" for text or to the caller's
 * default for booleans. Each write or removal is a single edit committed with apply(), so the new
 * value is seen in memory at once and reaches disk in the background.
 */
package com.galberia.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the SDK's settings and the app's stored values in one SharedPreferences file.
 */
public class DeviceResourceHandler {

    private static DeviceResourceHandler deviceResourceHandler;
    private final Context context;
    private final SharedPreferences sharedPreferences;

    private DeviceResourceHandler(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("GalberiaPreferences", Context.MODE_PRIVATE);
    }

    public static synchronized DeviceResourceHandler getInstance(Context context) {
        // Activity callers are reduced to their application context, so the held instance never
        // keeps a screen alive.
        Context applicationContext = context.getApplicationContext();
        // A different application context replaces the held instance rather than reusing it, so
        // the handler always reads through the context it was last asked with; the same context
        // gets the same instance back.
        if (deviceResourceHandler == null || deviceResourceHandler.context != applicationContext) {
            deviceResourceHandler = new DeviceResourceHandler(applicationContext);
        }
        return deviceResourceHandler;
    }

    /**
     * @return the stored text, or "" when nothing is stored under the key
     */
    public String getDataFromSharedPref(String key) {
        return sharedPreferences.getString(key, "");
    }

    public boolean getBooleanFromSharedPref(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void addToSharedPref(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void addToSharedPref(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void clearSharedPref(String key) {
        sharedPreferences.edit().remove(key).apply();
    }
}
