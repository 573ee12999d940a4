package com.galberia.models;

import java.io.Serializable;

/**
 * The logged in user, stored in preferences under "userData" by {@link com.galberia.services.Serializer}'s encoding.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String firstName;
    private final String accessToken;

    public User(String firstName, String accessToken) {
        this.firstName = firstName;
        this.accessToken = accessToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
