package com.galberia.services;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstants;
import com.galberia.models.User;
import com.galberia.request.HttpServiceInteractor;
import com.galberia.utils.Utility;

import java.net.HttpURLConnection;

/**
 * Sends the device's push token to the Galberia API for the current user.
 */
public class GalberiaGCMTokenService {

    /**
     * Sends the token on the calling thread; an empty token has nothing to send.
     */
    public static void updateUser(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        GalberiaApplication application = GalberiaApplication.getApplication();
        ContentValues params = new ContentValues();
        params.put("push_token", token);
        User user = application.getCurrentUser();
        HttpURLConnection connection = new HttpServiceInteractor().retrieveFeedsViaPut(
                AppSpecificConstants.getBaseApi() + application.getString(R.string.API_Version) + "users/push_token",
                params, user == null ? null : user.getAccessToken(), 30000);
        if (connection != null) {
            Log.i("GalberiaGCMTokenService", "updateUser: " + Utility.readInputStreamToString(connection));
            connection.disconnect();
        }
    }
}
