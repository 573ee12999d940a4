/*
 * Exposes a React Native module, looked up from JavaScript as GalberiaNativeComm, that stores,
 * reads and deletes string values in shared preferences through DeviceResourceHandler, reports
 * device, app and notification state through callbacks, and cancels notifications. Saving under
 * the key userData also posts the user's URL-encoded email, the SDK PRID and a logged-in flag
 * through the EMS mobile SDK, and then refreshes the push-token registration when the device is
 * online. Static helpers let native code push events to JavaScript through the device event
 * emitter, and each one does nothing when given a null React context.
 */
package com.obdaria.pretzelperks.react;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.VolleyError;
import com.obdaria.pretzelperks.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.galberia.config.AppSpecificConstants;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.GalberiaGCMTokenService;
import com.galberia.utils.DeviceId;
import com.galberia.utils.Utility;

import experian.mobilesdk.EMSMobileSDK;
import experian.mobilesdk.IEMSAPIPostCallback;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = GalberiaNativeBridge.NAME)
public class GalberiaNativeBridge extends ReactContextBaseJavaModule {
    /**
     * Kept so Utility.hasInternetAccess can be given the same context that the base class returns
     * from getReactApplicationContext.
     */
    ReactApplicationContext reactApplicationContext;

    public GalberiaNativeBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public static final String NAME = "GalberiaNativeComm";

    @ReactMethod
    public void saveString(String value, String key) {
        // The key must not be null, because equals is called on it first. Only userData triggers
        // the EMS post and the token update; every other key is just stored. A non-null value
        // takes the email from the new JSON with flag Y, and a null value takes it from the stored
        // JSON with flag N.
        if (key.equals("userData")) {
            if (value != null) {
                Map<String, String> s_data = new HashMap<>();
                String email = getEmailFromUserData(value);
                s_data.put("s_email", email);
                s_data.put("s_prid", EMSMobileSDK.Default().getPRID());
                s_data.put("s_logged_in", "Y");
                sendEMSDATA(s_data);
            } else {
                Map<String, String> s_data = new HashMap<>();
                // This runs before the store below, so it reads the previously saved userData;
                // moving the store above it would change what is read here.
                String email = getEmailFromUserKey(key);
                s_data.put("s_email", email);
                s_data.put("s_prid", EMSMobileSDK.Default().getPRID());
                s_data.put("s_logged_in", "N");
                sendEMSDATA(s_data);
            }
        }
        // Every key is stored, userData included, and this happens after the EMS post has been
        // sent.
        DeviceResourceHandler.getInstance(getReactApplicationContext().getApplicationContext()).addToSharedPref(key, value);
        if (key.equals("userData")) {
            // The token update is skipped when offline, and it uses whatever is stored under
            // gcm_token.
            if (Utility.hasInternetAccess(reactApplicationContext)) {
                String userToken = DeviceResourceHandler.getInstance(getReactApplicationContext()).getDataFromSharedPref("gcm_token");
                GalberiaGCMTokenService.updateUser(userToken);
            }
        }
    }

    private String getEmailFromUserData(String value) {
        String email = null;
        try {
            JSONObject jsonObject = new JSONObject(value);
            String userEmail = jsonObject.getString("communicable_email");
            email = URLEncoder.encode(userEmail, "utf-8");
        } catch (Exception e) {
        }
        return email;
    }

    /**
     * Returns null when nothing is stored under the key; otherwise it returns the email parsed
     * from the stored JSON, which is null if parsing fails.
     */
    private String getEmailFromUserKey(String key) {
        String email = null;
        String jsonData = DeviceResourceHandler.getInstance(getReactApplicationContext().getApplicationContext()).getDataFromSharedPref(key);
        if (TextUtils.isEmpty(jsonData)) return email;
        if (isJSONValid(jsonData)) {
            try {
                return getEmailFromUserData(jsonData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return getEmailFromUserData(jsonData);
        }
        return email;
    }

    private void sendEMSDATA(Map<String, String> s_data) {
        // The result passed to the callback is ignored, so a failed post is not reported to the
        // caller.
        EMSMobileSDK.Default().apiPost(87, s_data, new IEMSAPIPostCallback() {
            @Override
            public void onDataSent(VolleyError error) {
            }
        });
    }

    /**
     * Returns true if the text parses as a JSON object or as an array. For example, [1] fails as
     * an object but succeeds as an array, giving true, while abc fails both and gives false.
     */
    public static boolean isJSONValid(String jsonInString) {
        try {
            final JSONObject json = new JSONObject(jsonInString);
            return true;
        } catch (final JSONException ex) {
            try {
                final JSONArray json = new JSONArray(jsonInString);
            } catch (final JSONException ex1) {
                return false;
            }
            return true;
        }
    }

    @ReactMethod
    public void getString(String key, final Callback callback) {
        String strValue = DeviceResourceHandler.getInstance(getReactApplicationContext().getApplicationContext()).getDataFromSharedPref(key);
        callback.invoke(strValue);
    }

    @ReactMethod
    public void clearAllStoredData() {

    }

    @ReactMethod
    public void deleteString(String key) {
        DeviceResourceHandler.getInstance(getReactApplicationContext().getApplicationContext()).clearSharedPref(key);
    }

    @ReactMethod
    public void clearAllNotifications() {
        // cancelAll removes every notification this app has previously shown.
        NotificationManager notificationManager =
                (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @ReactMethod
    public void isProdUrl(final Callback callback) {
        // These three callbacks are invoked with no arguments, so the JavaScript side receives no
        // value.
        callback.invoke();
    }

    @ReactMethod
    public void getAPIURL(final Callback callback) {
        callback.invoke();
    }

    @ReactMethod
    public void getAPIHeader(final Callback callback) {
        callback.invoke();
    }

    @ReactMethod
    public void getAPIClientID(final Callback callback) {
        callback.invoke("YOUR_API_CLIENT_ID");
    }

    @ReactMethod
    public void getAppSecretKey(final Callback callback) {
        callback.invoke("YOUR_APP_SECRET_KEY");
    }

    @ReactMethod
    public void getAndroidVersionCode(final Callback callback) {
        // The literal 60 is repeated for appBuildNo and in getVersionNotesData, so all three must
        // be changed together.
        callback.invoke(60);
    }

    @ReactMethod
    public void getAppInfo(final Callback callback) {
        // True only when the base API is non-empty and equals the BASE_PRODUCTION_API string
        // resource; it is sent to JavaScript as the text true or false.
        boolean isProduction = !TextUtils.isEmpty(AppSpecificConstants.getBaseApi()) &&
                AppSpecificConstants.getBaseApi().equals(getReactApplicationContext().getBaseContext().getString(R.string.BASE_PRODUCTION_API));
        Context context = getReactApplicationContext();
        WritableMap appInfo = Arguments.createMap();
        // The maker and model are joined with a hyphen, so maker M and model X1 give M-X1, whereas
        // getVersionNotesData joins them with a space, giving M X1.
        appInfo.putString("deviceModel", Build.MANUFACTURER
                + "-" + Build.MODEL);
        appInfo.putString("systemName", "Android");
        appInfo.putString("systemVersion", Build.VERSION.RELEASE);
        appInfo.putString("deviceScale", "");

        appInfo.putString("appName", context.getString(R.string.app_name));
        appInfo.putString("appVersion", "5.5");
        appInfo.putString("appBuildNo", String.valueOf(60));
        appInfo.putString("storeID", "com.obdaria.pretzelperks");
        appInfo.putString("isProduction", String.valueOf(isProduction));

        // A null or empty base API is sent as an empty string, so JavaScript always receives a
        // string here.
        appInfo.putString("apiURL", (TextUtils.isEmpty(AppSpecificConstants.getBaseApi())) ? "" : AppSpecificConstants.getBaseApi());
        appInfo.putString("apiHeader", "");
        appInfo.putString("appClientID", "YOUR_API_CLIENT_ID");
        appInfo.putString("appSecretKey", "YOUR_APP_SECRET_KEY");
        appInfo.putString("user-agent", "");
        appInfo.putString("galberiaAppDeviceID", DeviceId.getId(context));
        callback.invoke(appInfo);
    }

    @ReactMethod
    public void getVersionNotesData(final Callback callback) {
        WritableMap _data = Arguments.createMap();
        _data.putString("version", String.valueOf(60));
        _data.putString("os", Build.VERSION.RELEASE);
        _data.putString("model", Build.MANUFACTURER + " " + Build.MODEL);
        _data.putString("storeID", "com.obdaria.pretzelperks");
        callback.invoke(_data);
    }


    /**
     * Forwards a newly received push token to JavaScript as the pnTokenReceived event.
     */
    public static void pnTokenReceived(ReactContext mReactContext, String token) {
        if (mReactContext != null) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("pnTokenReceived",
                            token);
        }
    }

    /**
     * Emits DeviceIdUpdate with no payload, so listeners have to fetch the id again, for example
     * through getAppInfo.
     */
    public static void emitDeviceIdUpdateEvent(ReactContext mReactContext) {
        if (mReactContext != null) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("DeviceIdUpdate",
                            null);
        }
    }


    @ReactMethod
    public void isAppNotificationEnabled(final Callback callback) {
        WritableMap param = Arguments.createMap();
        // Reports whether the user allows this app's notifications, sent as the string 1 or 0
        // rather than as a boolean.
        param.putString("areNotificationEnabled", NotificationManagerCompat.from(getReactApplicationContext()).areNotificationsEnabled() ? "1" : "0");
        callback.invoke(param);
    }

    /**
     * Passes the push payload map through unchanged as the onPNReceived event.
     */
    public static void onPNReceived(ReactContext mReactContext, WritableMap params) {
        if (mReactContext != null) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onPNReceived",
                            params);
        }
    }

    /**
     * Sends the scale as a string under the FontScaleUsingAccessibility event name.
     */
    public static void emitFontSizeUpdateEvent(ReactContext reactContext, String scale) {
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("FontScaleUsingAccessibility", scale);
        }
    }
}
