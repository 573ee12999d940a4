/*
 * Chooses the base API URL each time setGalberiaConfigs runs, in priority order: the admin URL
 * preference, then the cached server if the saved flag is set, else the development or production
 * string picked by R.bool.isTesting. getBaseApi returns the last choice, or an empty string before
 * the first call.
 */
package com.galberia.config;

import android.content.Context;
import android.text.TextUtils;

import com.galberia.R;
import com.galberia.services.DeviceResourceHandler;

public class AppSpecificConstants {

    private static String BASE_API;

    static {
        BASE_API = "";
    }

    public static void setGalberiaConfigs(Context context) {
        //set base server environment
        setEnvironment(context);
    }

    private static void setEnvironment(Context context) {
        if (!TextUtils.isEmpty(DeviceResourceHandler.getInstance(context).
                getDataFromSharedPref("GALBERIA_ADMIN_URL"))) {
            BASE_API = DeviceResourceHandler.getInstance(context).
                    getDataFromSharedPref("GALBERIA_ADMIN_URL");
        } else {
            if (DeviceResourceHandler.getInstance(context).getBooleanFromSharedPref(
                    "SP_CACHE_IS_SERVER_SAVED", false)) {
                BASE_API = DeviceResourceHandler.getInstance(context).
                        getDataFromSharedPref("SP_CACHE_SERVER");
            } else {
                if (context.getResources().getBoolean(R.bool.isTesting)) {
                    BASE_API = context.getString(R.string.BASE_DEVELOPMENT_API);
                } else {
                    BASE_API = context.getString(R.string.BASE_PRODUCTION_API);
                }
                // Saving the choice with its flag makes later starts reuse it until
                // GalberiaApplication.onCreate clears these keys.
                DeviceResourceHandler.getInstance(context).
                        addToSharedPref("SP_CACHE_SERVER", BASE_API);
                DeviceResourceHandler.getInstance(context).
                        addToSharedPref("SP_CACHE_IS_SERVER_SAVED", true);
            }
        }
    }

    public static String getBaseApi() {
        return BASE_API;
    }
}
