/*
 * Holds the field names used to look up endpoints in an OpenID Connect discovery document. The
 * defaults match the standard discovery metadata names, and every name has a getter and a setter,
 * so any of them can be replaced before lookup.
 */
package com.quavinia.android.internal.sncfid;

public class WellKnownKeys {
    private String authorizationKey = "authorization_endpoint";
    private String tokenKey = "token_endpoint";
    /**
     * tokenInfoKey, authforteKey and tokenIntrospectionKey start with no name and hold an empty
     * string until a setter assigns one.
     */
    private String tokenInfoKey = "";
    private String userInfoKey = "userinfo_endpoint";
    private String endSessionKey = "end_session_endpoint";
    private String authforteKey = "";
    private String tokenIntrospectionKey = "";
    /**
     * Unlike the endpoint keys, this name ends in _uri, matching the discovery metadata field for
     * the JSON Web Key Set.
     */
    private String jwksKey = "jwks_uri";

    public String getAuthorizationKey() {
        return authorizationKey;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public String getTokenInfoKey() {
        return tokenInfoKey;
    }

    public String getUserInfoKey() {
        return userInfoKey;
    }

    public String getEndSessionKey() {
        return endSessionKey;
    }

    public String getAuthforteKey() {
        return authforteKey;
    }

    public String getJwksKey() {
        return jwksKey;
    }

    public void setAuthorizationKey(String authorizationKey) {
        this.authorizationKey = authorizationKey;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    public void setTokenInfoKey(String tokenInfoKey) {
        this.tokenInfoKey = tokenInfoKey;
    }

    public void setUserInfoKey(String userInfoKey) {
        this.userInfoKey = userInfoKey;
    }

    public void setEndSessionKey(String endSessionKey) {
        this.endSessionKey = endSessionKey;
    }

    public void setAuthforteKey(String authforteKey) {
        this.authforteKey = authforteKey;
    }

    public void setJwksKey(String jwksKey) {
        this.jwksKey = jwksKey;
    }

    public String getTokenIntrospectionKey() {
        return tokenIntrospectionKey;
    }

    public void setTokenIntrospectionKey(String tokenIntrospectionKey) {
        this.tokenIntrospectionKey = tokenIntrospectionKey;
    }
}
