/*
 * Supplies the networking helpers that a React Native bridge reads as maps: the common request
 * headers with base URL, and per-request signed headers with a signed URL. getMapClientConfig runs
 * addAnalyticHeader, which gathers app name, version, OS, model, locale and the stored device id.
 * getMapConfigSignedRequest takes one epoch-millisecond timestamp and uses it in three places: the
 * HMAC-SHA256 digest of path plus body, the MD5 hash header, and the returned URL's query. All
 * values come through the GalberiaApplication singleton, including the HMAC secret and client id.
 * readInputStreamToString and hasInternetAccess are standalone helpers for raw connections and
 * connectivity.
 */
package com.galberia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    /**
     * Writes into the caller's map when one is given, or into a new map when it is null, and
     * returns that same map. Entries already present under these keys are overwritten, and every
     * key name comes from string resources.
     */
    public static Map<String, String> addAnalyticHeader(Map<String, String> headersMap) {
        Context context = GalberiaApplication.getApplication();
        Map<String, String> analyticHeaderMap = headersMap;
        if (analyticHeaderMap == null) {
            analyticHeaderMap = new HashMap<>();
        }
        analyticHeaderMap.put(context.getString(R.string.API_HEADER_KEY_user_agent), getUserAgent());
        analyticHeaderMap.put(context.getString(R.string.API_HEADER_KEY_version), getVersionName());
        // Prefixing with "" turns the int into a string; a failed package lookup yields "0".
        analyticHeaderMap.put(context.getString(R.string.API_HEADER_KEY_build), "" + getVersionCode());
        analyticHeaderMap.put(context.getString(R.string.API_HEADER_KEY_os), "Android " + Build.VERSION.RELEASE);
        analyticHeaderMap.put(context.getString(R.string.API_HEADER_KEY_model), Build.MANUFACTURER + " " + Build.MODEL);

        try {
            if (GalberiaApplication.getApplication().getApplicationContext() != null) {
                String localeForMobileDevice;

                Locale locale = GalberiaApplication.getApplication().getApplicationContext().getResources().getConfiguration().locale;
                // With a country the header is language-country, e.g. "en" and "US" give "en-US";
                // without one it falls back on the locale's own string form, e.g. "en".
                if (!isEmptyString(locale.getCountry())) {
                    localeForMobileDevice = locale.getLanguage() + '-' + locale.getCountry();
                    analyticHeaderMap.put(context.getString(R.string.API_HEADER_KEY_accept_language), localeForMobileDevice + "");
                } else {
                    analyticHeaderMap.put(context.getString(R.string.API_HEADER_KEY_accept_language), locale + "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        analyticHeaderMap.put("Accept", "application/json");
        // Reads the value that DeviceId.generateDeviceId stores in shared preferences under
        // DEVICE_ID.
        analyticHeaderMap.put(context.getString(R.string.API_HEADER_KEY_device_id), DeviceId.getId(context));
        // The API version header is sent only when the configured version differs from the checker
        // value.
        if (!context.getString(R.string.API_HEADER_version).equals(context.getString(R.string.API_HEADER_CHECKER_version))) {
            analyticHeaderMap.put(context.getString(R.string.API_HEADER_KEY_api_version), context.getString(R.string.API_HEADER_version));
        }

        return analyticHeaderMap;
    }

    /**
     * Produces a string of the form name/versionName/versionCode (Android; manufacturer; model;
     * release).
     */
    public static String getUserAgent() {
        return getApplicationName()
                + "/" + getVersionName()
                + "/" + getVersionCode()
                + " (Android; " + Build.MANUFACTURER
                + "; " + Build.MODEL + "; "
                + Build.VERSION.RELEASE + ")";
    }

    public static String getVersionName() {
        try {
            PackageInfo pinfo = GalberiaApplication.getApplication().getPackageManager().getPackageInfo(GalberiaApplication.getApplication().getPackageName(), 0);
            return pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getVersionCode() {
        try {
            PackageInfo pinfo = GalberiaApplication.getApplication().getPackageManager().getPackageInfo(GalberiaApplication.getApplication().getPackageName(), 0);
            return pinfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getApplicationName() {
        ApplicationInfo applicationInfo = GalberiaApplication.getApplication().getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so the raw nonLocalizedLabel
        // is used.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : GalberiaApplication.getApplication().getString(stringId);
    }

    private static boolean isEmptyString(String string) {
        // The literal text "null", after trimming, counts as empty just like null or blank input.
        return string == null || string.trim().equals("null") || string.trim().length() == 0;
    }

    public static String readInputStreamToString(HttpURLConnection connection) {
        String result = null;
        StringBuffer sb = new StringBuffer();
        InputStream is = null;
        try {
            // Status 200 or 201 reads the body stream; any other status reads the error stream.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_CREATED || connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = new BufferedInputStream(connection.getInputStream());
            } else {
                is = new BufferedInputStream(connection.getErrorStream());
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine = "";
            // readLine drops line terminators, so the lines are joined with no separator between
            // them.
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
            result = sb.toString();
        } catch (Exception e) {
            Log.i("Error in Parsing", "Error reading InputStream");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.i("Error in Parsing", "Error closing InputStream");
                }
            }
        }
        // When nothing was read, or reading threw, the HTTP reason phrase is returned instead,
        // e.g. "Not Found"; the result can still be null.
        if (TextUtils.isEmpty(result)) {
            try {
                result = connection.getResponseMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    public static WritableMap getMapClientConfig() {
        try {
            WritableMap map = Arguments.createMap();
            // Passing null makes addAnalyticHeader build a fresh map.
            Map<String, String> headers = addAnalyticHeader(null);

            // The headers pass from JSONObject to Bundle to WritableMap, so every value reaches
            // the bridge as a string.
            map.putMap("headers", Arguments.fromBundle(convertJSONToBundle(new JSONObject(headers))));
            // The base URL is the base API address followed by the API_Version string resource.
            map.putString("base_url", AppSpecificConstants.getBaseApi() + GalberiaApplication.getApplication().getApplicationContext().getString(R.string.API_Version));
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public static WritableMap getMapConfigSignedRequest(String url, String body) {
        try {
            String urlWithoutSpecialCharacters = new URL(url).getPath();
            WritableMap map = Arguments.createMap();
            Map<String, String> headers = new HashMap<>();
            // One timestamp is shared by the digest URL, the hash header and the returned URL, so
            // all three match.
            String epochTime = getEpochTime();
            if (url.contains("?")) {
                String urlParamsOnly = url.split("\\?")[1];
                urlWithoutSpecialCharacters = urlWithoutSpecialCharacters + "?" + urlParamsOnly;
            }
            // The digest signs the path with the client and hash parameters appended, followed by
            // the body; a null or empty body is signed as "".
            headers.put("x-pch-digest", getXPCHSignature(Utility.getDetailedUrl(urlWithoutSpecialCharacters, epochTime), TextUtils.isEmpty(body) ? "" : body));
            // The hash header is the MD5 of the HMAC secret joined with the same timestamp.
            headers.put("x-pch-hash", Utility.getMD5(GalberiaApplication.getApplication().getHMacSecretId() + epochTime));


            map.putMap("headers", Arguments.fromBundle(convertJSONToBundle(new JSONObject(headers))));
            // The returned URL is the full original one, with the same client and hash parameters
            // appended.
            String urlToBePassed = Utility.getDetailedUrl(url, epochTime);
            map.putString("url", urlToBePassed);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public static String getXPCHSignature(String url, String body) throws NoSuchAlgorithmException, InvalidKeyException {
        String secretToken = GalberiaApplication.getApplication().getHMacSecretId();
        String message = url + body;
        SecretKeySpec secretKey = new SecretKeySpec(secretToken.getBytes(), "HmacSHA256");
        Mac sha256 = Mac.getInstance("HmacSHA256");
        sha256.init(secretKey);
        byte[] signatureInBytes = sha256.doFinal(message.getBytes());
        /* Convert signature to hex string */
        return toHexString(signatureInBytes);
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte HMAC-SHA256 result yields 64
     * characters.
     */
    private static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    public static String getEpochTime(){
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getMD5(String tmpHash) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(tmpHash.getBytes());
            // Signum 1 keeps the number non-negative, and toString(16) drops leading zeros; a
            // digest starting with byte 0x0a gives 31 digits, so one "0" is prepended to reach 32.
            BigInteger number = new BigInteger(1, messageDigest);
            String hashtext = number.toString(16);
            // Zero pad to the full 32 chars.
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }
    /**
     * The second argument becomes the hash parameter; "/a?x=1" with hash "12345" gives
     * "/a?x=1&client=<client id>&hash=12345", with the exact encoding left to the formatter.
     */
    public static String getDetailedUrl(String url, String hash){
        ContentValues params = new ContentValues();
        params.put("client", GalberiaApplication.getApplication().getHMacClientId());
        params.put("hash", hash);
        return getUrlWithParams(url, params);
    }
    public static Bundle convertJSONToBundle(JSONObject json) throws JSONException {
        Bundle result = new Bundle();
        // Every value is read with getString, so nested objects and numbers are stored as their
        // string form.
        for(Iterator<String> it = json.keys(); it.hasNext();)
        {
            String key = it.next();
            result.putString(key, json.getString(key));
        }
        return result;
    }

    public static String getUrlWithParams(String url, ContentValues params) {
        // Picks "?" for a URL without a query and "&" otherwise, so the new parameters extend any
        // existing ones.
        if(!url.contains("?")){
            url  += "?";
        }else{
            url += "&";
        }
        return url + URLEncodedContentValuesUtils.format(params , "utf-8");
    }

    public static boolean hasInternetAccess(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True also while a connection is still being set up; a null active network means no
        // connection.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }
}
