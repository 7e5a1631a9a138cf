package com.tornetia.userapp.cloud;

/**
 * The phone number and auth token that the auth check sends to the server.
 */
public class AuthorizationCheck {
    private final String phoneNumber;
    private final String authToken;

    public AuthorizationCheck(String phoneNumber, String authToken) {
        this.phoneNumber = phoneNumber;
        this.authToken = authToken;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getAuthToken() {
        return authToken;
    }
}
