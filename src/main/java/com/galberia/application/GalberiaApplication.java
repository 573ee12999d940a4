/*
 * Holds app-wide state behind a static reference that onCreate sets: a lazily created
 * DeviceResourceHandler, the current user and card read back from shared preferences on first use,
 * and HMAC client and secret ids that stay null until callers set them. At startup it may drop a
 * cached server choice and then asks AppSpecificConstants to pick the base API, which reads the
 * same preferences. logout clears the user and card from both memory and preferences, so the next
 * getter call reads the emptied entries.
 */
package com.galberia.application;

import android.content.Context;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.galberia.R;
import com.galberia.config.AppSpecificConstants;
import com.galberia.models.Card;
import com.galberia.models.User;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Serializer;

/**
 * Provides access to important state/service information from anywhere
 * in order to provide logged in/logged out functionality. Additionally
 * keeps the current user, card and device resource handler cached for
 * the rest of the application.
 *
 */
public class GalberiaApplication extends MultiDexApplication {
// -------------------------Variable Declarations------------------------------//

    private User currentUser;
    private Card currentCard;
    private static GalberiaApplication galberiaApplication;
    private DeviceResourceHandler deviceResourceHandler;
    private String HMacClientId = null;
    private String HMacSecretId = null;
    private boolean isRelease;

// --------------------------Default Methods---------------------------------//

    {
        // Nothing in this class changes the flag after this initializer, so isRelease() returns
        // true.
        isRelease = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that getApplication() callers, including the content
        // provider's server lookups, reach this instance.
        setApplication(this);

        // Drops the cached server only when no admin override exists and a non-empty cached server
        // differs from the production string. For example, with an empty admin URL and the
        // development URL cached, both keys are cleared, and setEnvironment below chooses again
        // from R.bool.isTesting and saves that choice.
        if (TextUtils.isEmpty(DeviceResourceHandler.getInstance(this).
                getDataFromSharedPref("GALBERIA_ADMIN_URL")) &&
                !TextUtils.isEmpty(DeviceResourceHandler.getInstance(this).
                        getDataFromSharedPref("SP_CACHE_SERVER")) &&
                !DeviceResourceHandler.getInstance(this).
                        getDataFromSharedPref("SP_CACHE_SERVER").
                        equalsIgnoreCase(getString(R.string.BASE_PRODUCTION_API))) {
            getDeviceResourceHandler().clearSharedPref("SP_CACHE_IS_SERVER_SAVED");
            getDeviceResourceHandler().clearSharedPref("SP_CACHE_SERVER");
        }

        // Must run after the clearing above, since setEnvironment reads the same keys to decide
        // between the cached server and a fresh choice.
        AppSpecificConstants.setGalberiaConfigs(this);
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

// --------------------------Support Methods---------------------------------//

    public static GalberiaApplication getApplication() {
        return galberiaApplication;
    }

    public static void setApplication(GalberiaApplication galberiaApplication) {
        GalberiaApplication.galberiaApplication = galberiaApplication;
    }

    public DeviceResourceHandler getDeviceResourceHandler() {
        if (deviceResourceHandler == null) {
            deviceResourceHandler = DeviceResourceHandler.getInstance(this);
        }
        return deviceResourceHandler;
    }

    /**
     * Deserialized only while the field is null, so a stored value that deserializes to null is
     * read again on the next call.
     */
    public Card getCurrentCard() {
        if (currentCard == null) {
            currentCard =
                    (Card) Serializer
                            .deserialize(getDeviceResourceHandler().getDataFromSharedPref("last_card"));
        }
        return currentCard;
    }


    public User getCurrentUser() {
        if (currentUser == null) {
            currentUser =
                    (User) Serializer.deserialize(getDeviceResourceHandler().getDataFromSharedPref("userData"));
        }
        return currentUser;
    }

    public String getHMacClientId(){
        return HMacClientId;
    }

    public void setHMacClientId(String clientId){
        this.HMacClientId = clientId;
    }


    public String getHMacSecretId(){
        return HMacSecretId;
    }

    public void setHMacSecretId(String secretId){
        HMacSecretId = secretId;
    }


    public boolean isRelease(){
        return isRelease;
    }

    /**
     * Clearing the fields alone is not enough: the getters would reload the user and card from the
     * preferences, so both keys are removed as well.
     */
    public void logout() {
        currentCard = null;
        currentUser = null;
        DeviceResourceHandler.getInstance(this).clearSharedPref("last_card");
        DeviceResourceHandler.getInstance(this).clearSharedPref("userData");
    }



}
