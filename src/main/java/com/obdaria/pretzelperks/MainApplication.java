package com.obdaria.pretzelperks;

import com.galberia.application.GalberiaApplication;

/**
 * The app's application: the Galberia SDK with this app's HMAC client id and secret, the same
 * values that GalberiaNativeComm hands to JS, so that both sides sign alike.
 */
public class MainApplication extends GalberiaApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        setHMacClientId("YOUR_API_CLIENT_ID");
        setHMacSecretId("YOUR_APP_SECRET_KEY");
    }
}
