package com.galberia.models;

import java.io.Serializable;

/**
 * The user's last used card with its Olo ordering settings, stored in preferences under
 * "last_card" by {@link com.galberia.services.Serializer}'s encoding.
 */
public class Card implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String oloBaseUrl;
    private final String oloProviderKey;
    private final String olo_api_key_android;

    public Card(String oloBaseUrl, String oloProviderKey, String olo_api_key_android) {
        this.oloBaseUrl = oloBaseUrl;
        this.oloProviderKey = oloProviderKey;
        this.olo_api_key_android = olo_api_key_android;
    }

    public String getOloBaseUrl() {
        return oloBaseUrl;
    }

    public String getOloProviderKey() {
        return oloProviderKey;
    }

    public String getOlo_api_key_android() {
        return olo_api_key_android;
    }
}
