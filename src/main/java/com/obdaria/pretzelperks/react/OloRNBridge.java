/*
 * Exposes a React Native module named OloRNBridge that gives JavaScript configuration values and
 * checks location state and settings on the device. getOloConfig builds its map from the current
 * card and user held by GalberiaApplication, and falls back to the string fields for any value
 * that is missing or empty. The location methods either show a dialog or report the permission
 * state through a callback, and openSettings opens the system details page for the package. The
 * static methods push login, logout and view-appear events to JavaScript; each one skips a null
 * context and catches any exception, so a failed emit never reaches the native caller.
 */
package com.obdaria.pretzelperks.react;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galberia.application.GalberiaApplication;

@ReactModule(name = OloRNBridge.NAME)
public class OloRNBridge extends ReactContextBaseJavaModule {

    ProgressDialog mProgressDialog = null;

    public OloRNBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public static final String NAME = "OloRNBridge";
    /**
     * These are fallback values used when the card or user lacks a value. TAB_HEADER is never
     * looked up and is always sent as 0.
     */
    String BASE_URL = "";
    String OLO_PROVIDER = "";
    String OLO_KEY = "";
    String USER_NAME = "";
    String ACCESS_TOKEN = "";
    String TAB_HEADER = "0";

    @ReactMethod
    public void hideTabBar(boolean isBack, boolean hide) {

    }

    @ReactMethod
    public void hud(boolean show, String title, String message) {

    }


    @ReactMethod
    public void showLoginPage() {

    }

    /**
     * The map keys match the field names, so JavaScript sees BASE_URL, OLO_PROVIDER, OLO_KEY,
     * USER_NAME, ACCESS_TOKEN and TAB_HEADER.
     */
    @ReactMethod
    public void getOloConfig(final Callback callback) {
        WritableMap params = Arguments.createMap();
        params.putString("BASE_URL", getBaseUrl());
        params.putString("OLO_PROVIDER", getOloProviderKey());
        params.putString("OLO_KEY", getOloApiKeyAndroid());
        params.putString("USER_NAME", getOloUser());
        params.putString("ACCESS_TOKEN", getAccessToken());
        params.putString("TAB_HEADER", TAB_HEADER);
        callback.invoke(params);
    }

    /**
     * Uses the card value only when a current card exists and the value is non-empty. For example,
     * a card whose base URL is an empty string still yields the BASE_URL fallback. The three
     * getters that follow use the same pattern.
     */
    private String getBaseUrl() {
        return (GalberiaApplication.getApplication().getCurrentCard() != null && !TextUtils.isEmpty(GalberiaApplication.getApplication().getCurrentCard().getOloBaseUrl()))
                ? GalberiaApplication.getApplication().getCurrentCard().getOloBaseUrl() : BASE_URL;
    }

    /**
     * Reads from the current user rather than the card, with the same null and empty checks.
     */
    private String getAccessToken() {
        return (GalberiaApplication.getApplication().getCurrentUser() != null && !TextUtils.isEmpty(GalberiaApplication.getApplication().getCurrentUser().getAccessToken()))
                ? GalberiaApplication.getApplication().getCurrentUser().getAccessToken() : ACCESS_TOKEN;
    }

    private String getOloProviderKey() {
        return (GalberiaApplication.getApplication().getCurrentCard() != null && !TextUtils.isEmpty(GalberiaApplication.getApplication().getCurrentCard().getOloProviderKey()))
                ? GalberiaApplication.getApplication().getCurrentCard().getOloProviderKey() : OLO_PROVIDER;
    }

    private String getOloApiKeyAndroid() {
        return (GalberiaApplication.getApplication().getCurrentCard() != null && !TextUtils.isEmpty(GalberiaApplication.getApplication().getCurrentCard().getOlo_api_key_android()))
                ? GalberiaApplication.getApplication().getCurrentCard().getOlo_api_key_android() : OLO_KEY;
    }

    /**
     * USER_NAME is filled from the user's first name, not from a login name.
     */
    private String getOloUser() {
        return (GalberiaApplication.getApplication().getCurrentUser() != null && !TextUtils.isEmpty(GalberiaApplication.getApplication().getCurrentUser().getFirstName()))
                ? GalberiaApplication.getApplication().getCurrentUser().getFirstName() : USER_NAME;
    }

    @ReactMethod
    public void ssoFailure() {
        // Only logs the event; nothing is sent back to JavaScript.
        Log.e("ssoFailure", "ssoFailure");
    }

    @ReactMethod
    public void isLocationProviderEnabled() {
        try {
            LocationManager locMgr = (LocationManager) getReactApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked, so a device with just network location enabled
            // still gets the dialog. The dialog is attached to the current activity, and any
            // exception while checking or building it is only printed.
            if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                new AlertDialog.Builder(getCurrentActivity())
                        .setMessage("PLease Enable Location Service")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })

                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void isLocationPermissionEnable(final Callback callback) {
        // The status starts as denied, so any path that skips the permission check reports not
        // granted.
        int locationPermissionStatus = PackageManager.PERMISSION_DENIED;
        // This stays 0 when there is no current activity or the lookup throws, and 0 is below M,
        // so the callback then receives 0.
        int targetSdkVersion = 0;
        try {
            if (getCurrentActivity() != null) {
                ApplicationInfo applicationInfo = getCurrentActivity().getApplicationInfo();
                targetSdkVersion = applicationInfo.targetSdkVersion;
                // The runtime permission is checked only for targets below M; at M or later the
                // method skips the check and reports 2.
                if (targetSdkVersion < Build.VERSION_CODES.M) {
                    locationPermissionStatus = PermissionChecker.checkSelfPermission(getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 2 when targeting M or later, otherwise 1 if granted and 0 if not
        callback.invoke(targetSdkVersion >= Build.VERSION_CODES.M ? 2 : (locationPermissionStatus == PackageManager.PERMISSION_GRANTED ? 1 : 0));
    }

    @ReactMethod
    public void openSettings() {
        try {
            // The package name is written literally in the URI and matches the storeID sent by the
            // other bridge, so both must change together.
            Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.obdaria.pretzelperks"));
            // Started from the application context, so it needs a task of its own.
            appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(appSettingsIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits UserLoggedIn with no payload. The log call uses error level even though it only
     * records a normal event.
     */
    public static void loginUser(ReactContext mReactContext) {
        try {
            Log.e("loginUser", "loginUser OloRNBridge");
            if (mReactContext != null) {
                mReactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("UserLoggedIn",
                                null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits UserLoggedOut with no payload, with the same null check and exception handling as
     * loginUser.
     */
    public static void userLoggedOut(ReactContext mReactContext) {
        try {
            Log.e("userLoggedOut", "userLoggedOut OloRNBridge");
            if (mReactContext != null) {
                mReactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("UserLoggedOut",
                                null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits ViewWillAppear with no payload so JavaScript can react when the screen is shown again.
     */
    public static void viewWillAppear(ReactContext mReactContext) {
        try {
            Log.e("viewWillAppear", "viewWillAppear OloRNBridge");
            if (mReactContext != null) {
                mReactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("ViewWillAppear",
                                null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
