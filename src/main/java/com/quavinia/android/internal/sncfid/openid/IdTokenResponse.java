/*
 * Holds the token endpoint's JSON answer as Gson fills it, mapping the snake_case keys onto fields
 * that the getters expose unchanged.
 */
package com.quavinia.android.internal.sncfid.openid;

import com.google.gson.annotations.SerializedName;

/**
 * The token endpoint's JSON answer, as Gson reads it.
 */
public class IdTokenResponse {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("id_token")
    private String idToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * Gson leaves 0 when expires_in is absent; the value is a count of seconds.
     */
    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresInSeconds() {
        return expiresIn;
    }
}
