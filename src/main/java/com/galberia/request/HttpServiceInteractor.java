/*
 * Sends a signed, form-encoded PUT request and hands the opened connection back for the caller to
 * read. retrieveFeedsViaPut takes one timestamp and reuses it in the request URL, in the signature
 * over the path and body, and in the hash of the client secret. getQuery turns the ContentValues
 * into both the signed query and the body. The private getDetailedUrl adds the client id and the
 * timestamp to the path before signing. Construction fails at once when the client id or the
 * secret is missing.
 */
package com.galberia.request;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.utils.DeviceId;
import com.galberia.utils.Utility;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpServiceInteractor {

    /**
     * Throws NullPointerException when the application's client id or secret is null or empty, so
     * an instance exists only when both are set.
     */
    public HttpServiceInteractor() {
        String consumerKey = GalberiaApplication.getApplication().getHMacClientId();
        String consumerSecret = GalberiaApplication.getApplication().getHMacSecretId();
        if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecret))
            throw new NullPointerException("Galberia says : Please specify CLIENT ID and SECRET KEY for Application");
    }


    /**
     * Returns the connection after the body is written. On any exception it logs and returns
     * whatever was created, which is null if the failure came before openConnection.
     */
    public HttpURLConnection retrieveFeedsViaPut(String webService, ContentValues params, String auth_key, int timeOutForRequestInMillis) {

        // One timestamp feeds the URL, the digest and the hash; reading the clock again later
        // could make them disagree.
        String TimeInMills = String.valueOf(System.currentTimeMillis());
        HttpURLConnection urlConnection = null;
        try {
            String detailedUrl = Utility.getDetailedUrl(webService, TimeInMills);
            Context applicationContext = GalberiaApplication.getApplication().getApplicationContext();
            URL url = new URL(detailedUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty(applicationContext.getString(R.string.API_HEADER_KEY_build), "" + Utility.getVersionCode());
            urlConnection.setRequestProperty(applicationContext.getString(R.string.API_HEADER_KEY_version), Utility.getVersionName());
            // The API version header is sent only when the configured version string differs from
            // the checker string.
            if (!(applicationContext.getString(R.string.API_HEADER_version)).equals(
                    applicationContext.getString(R.string.API_HEADER_CHECKER_version))) {
                urlConnection.setRequestProperty(applicationContext.getString(R.string.API_HEADER_KEY_api_version), applicationContext
                        .getString(R.string.API_HEADER_version));
            }

            urlConnection.setRequestProperty(applicationContext.getString(R.string.API_HEADER_KEY_model), Build.MANUFACTURER + " " + Build.MODEL);
            urlConnection.setRequestProperty(applicationContext.getString(R.string.API_HEADER_KEY_device_id), DeviceId.getId(applicationContext));
            urlConnection.setRequestProperty(applicationContext.getString(R.string.API_HEADER_KEY_os), "Android " + Build.VERSION.RELEASE);
            urlConnection.setRequestProperty(applicationContext.getString(R.string.API_HEADER_KEY_user_agent), Utility.getUserAgent());
            Locale appLocale = null;
            if (GalberiaApplication.getApplication().getApplicationContext() != null) {
                appLocale = GalberiaApplication.getApplication().getApplicationContext().getResources().getConfiguration().locale;
                Log.e("appLocale : ", "-" + appLocale);
                urlConnection.setRequestProperty(applicationContext.getString(R.string.API_HEADER_KEY_accept_language), "" + appLocale);
            }

            // Authorization is added only when the key has non-whitespace content.
            if (auth_key != null && auth_key.trim().length() != 0) {
                urlConnection.setRequestProperty("Authorization", auth_key);
            }
            // The digest covers the path alone, plus the client and timestamp parameters, not the
            // full web service URL with its host.
            String path = new URL(webService).getPath();
            String query = getQuery(params);
            String digest = Utility.getXPCHSignature(getDetailedUrl(path, TimeInMills), query);
            // The hash is the MD5 of the client secret followed by the same timestamp string that
            // went into the URL.
            String hash = Utility.getMD5(GalberiaApplication.getApplication().getHMacSecretId() + TimeInMills);
            urlConnection.setRequestProperty("x-pch-digest", digest);
            urlConnection.setRequestProperty("x-pch-hash", hash);
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setConnectTimeout(timeOutForRequestInMillis);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setReadTimeout(timeOutForRequestInMillis);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is the same encoded query that was signed above, written as UTF-8.
            writer.write(getQuery(params));
            writer.flush();
            writer.close();
            os.close();
            urlConnection.connect();
        } catch (Exception e) {
            Logger.getLogger(HttpServiceInteractor.class.getName()).log(Level.SEVERE, null, e);
        }

        return urlConnection;
    }


    /**
     * Builds key=value pairs joined by "&", with each side URL-encoded as UTF-8. Values "1 2"
     * under a and "x" under b give a=1+2&b=x, in the iteration order of valueSet. Empty input
     * gives an empty string. Every value must be a String, since each one is cast.
     */
    private String getQuery(ContentValues contentValues) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
            String key = entry.getKey().toString();
            String value = (String) entry.getValue();
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Adds the client id and the timestamp, under the names client and hash, to the given URL or
     * path through Utility.getUrlWithParams.
     */
    private static String getDetailedUrl(String webService, String TimeInMills) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("client", GalberiaApplication.getApplication().getHMacClientId());
        contentValues.put("hash", TimeInMills);
        return Utility.getUrlWithParams(webService, contentValues);
    }

}
