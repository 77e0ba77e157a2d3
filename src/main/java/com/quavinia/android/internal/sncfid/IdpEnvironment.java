/*
 * Lists the identity provider environments, each holding eight endpoint strings: authorization,
 * token, token info, user info, end session, authforte login page, JWKS and the OpenID discovery
 * document. Each constant gets its values from the constructor, and callers read them through the
 * getters. The setters change a field only when called on CUSTOM, so the other constants keep
 * their values while CUSTOM can be filled in at runtime. Enum constants are single shared
 * instances, so a value set on CUSTOM is seen by every reader of CUSTOM in the process.
 */
package com.quavinia.android.internal.sncfid;

public enum IdpEnvironment {

    DEV("https://idp-dev.identity.example/openam/oauth2/IDP/authorize",
            "https://idp-dev.identity.example/openam/oauth2/IDP/access_token",
            "https://idp-dev.identity.example/openam/oauth2/IDP/tokeninfo",
            "https://idp-dev.identity.example/openam/oauth2/IDP/userinfo",
            "https://idp-dev.identity.example/openam/oauth2/IDP/connect/endSession",
            "https://idp-dev.identity.example/authforte/UI/Login?realm=/IDP",
            "https://idp-dev.identity.example/openam/oauth2/IDP/connect/jwk_uri",
            "https://idp-dev.identity.example/openam/oauth2/IDP/.well-known/openid-configuration"),

    REC("https://idp-rec.identity.example/openam/oauth2/IDP/authorize",
            "https://idp-rec.identity.example/openam/oauth2/IDP/access_token",
            "https://idp-rec.identity.example/openam/oauth2/IDP/tokeninfo",
            "https://idp-rec.identity.example/openam/oauth2/IDP/userinfo",
            "https://idp-rec.identity.example/openam/oauth2/IDP/connect/endSession",
            "https://idp-rec.identity.example/authforte/UI/Login?realm=/IDP",
            "https://idp-rec.identity.example/openam/oauth2/IDP/connect/jwk_uri",
            "https://idp-rec.identity.example/openam/oauth2/IDP/.well-known/openid-configuration"),

    PROD("https://idp.identity.example/openam/oauth2/IDP/authorize",
            "https://idp.identity.example/openam/oauth2/IDP/access_token",
            "https://idp.identity.example/openam/oauth2/IDP/tokeninfo",
            "https://idp.identity.example/openam/oauth2/IDP/userinfo",
            "https://idp.identity.example/openam/oauth2/IDP/connect/endSession",
            "https://idp.identity.example/authforte/UI/Login?realm=/IDP",
            "https://idp.identity.example/openam/oauth2/IDP/connect/jwk_uri",
            "https://idp.identity.example/openam/oauth2/IDP/.well-known/openid-configuration"),

    /**
     * CUSTOM starts with every endpoint empty and only becomes usable after the setters have
     * filled in the endpoints the caller needs.
     */
    CUSTOM("","","","","","","",""),

    INT("https://idp-perf-eks.identity.example/openam/oauth2/IDP/authorize",
            "https://idp-perf-eks.identity.example/openam/oauth2/IDP/access_token",
            "https://idp-perf-eks.identity.example/openam/oauth2/IDP/tokeninfo",
            "https://idp-perf-eks.identity.example/openam/oauth2/IDP/userinfo",
            "https://idp-perf-eks.identity.example/openam/oauth2/IDP/connect/endSession",
            "https://idp-perf-eks.identity.example/authforte/UI/Login?realm=/IDP",
            "https://idp-perf-eks.identity.example/openam/oauth2/IDP/connect/jwk_uri",
            "https://idp-perf-eks.identity.example/openam/oauth2/IDP/.well-known/openid-configuration");

    /**
     * These fields are not final so that the setters can overwrite them, and the CUSTOM check in
     * each setter is the only guard against changing the other constants.
     */
    private String authorizationEnpoint;
    private String tokenEndpoint;
    private String tokenInfoEndpoint;
    private String userInfoEndpoint;
    private String endSessionEndpoint;
    /**
     * Unlike the other endpoints, this one points to the login page, and its query already carries
     * a realm parameter.
     */
    private String authforteEndpoint;
    private String jwksEndpoint;
    private String wellKnown;

    /**
     * Arguments are assigned by position, and all eight are Strings, so swapping two arguments in
     * a constant compiles without error but sends that request to the wrong endpoint.
     */
    IdpEnvironment(String authorizationEnpoint,
                   String tokenEndpoint,
                   String tokenInfoEndpoint,
                   String userInfoEndpoint,
                   String endSessionEndpoint,
                   String authforteEndpoint,
                   String jwksEndpoint,
                   String wellKnown) {
        this.authorizationEnpoint = authorizationEnpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.tokenInfoEndpoint = tokenInfoEndpoint;
        this.userInfoEndpoint = userInfoEndpoint;
        this.endSessionEndpoint = endSessionEndpoint;
        this.authforteEndpoint = authforteEndpoint;
        this.jwksEndpoint = jwksEndpoint;
        this.wellKnown = wellKnown;
    }

    /**
     * Getters return the current field value, so for CUSTOM they reflect the latest setter call,
     * with no check that the value was ever set.
     */
    public String getAuthorizationEnpoint() {
        return authorizationEnpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getTokenInfoEndpoint() {
        return tokenInfoEndpoint;
    }

    public String getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    public String getEndSessionEndpoint() {
        return endSessionEndpoint;
    }

    public String getAuthforteEndpoint() {
        return authforteEndpoint;
    }

    public String getJwksEndpoint() {
        return jwksEndpoint;
    }

    public String getWellKnown() {
        return wellKnown;
    }

    /**
     * On any constant but CUSTOM the call is ignored without an exception. For example,
     * PROD.setAuthorizationEnpoint(x) leaves PROD unchanged, while
     * CUSTOM.setAuthorizationEnpoint(x) makes CUSTOM.getAuthorizationEnpoint() return x.
     */
    public void setAuthorizationEnpoint(String authorizationEnpoint) {
        if(CUSTOM == this)
            this.authorizationEnpoint = authorizationEnpoint;
    }

    /**
     * Like every setter here, this stores null or any string as given, without validation.
     */
    public void setTokenEndpoint(String tokenEndpoint) {
        if(CUSTOM == this)
            this.tokenEndpoint = tokenEndpoint;
    }

    public void setTokenInfoEndpoint(String tokenInfoEndpoint) {
        if(CUSTOM == this)
            this.tokenInfoEndpoint = tokenInfoEndpoint;
    }

    public void setUserInfoEndpoint(String userInfoEndpoint) {
        if(CUSTOM == this)
            this.userInfoEndpoint = userInfoEndpoint;
    }

    public void setEndSessionEndpoint(String endSessionEndpoint) {
        if(CUSTOM == this)
            this.endSessionEndpoint = endSessionEndpoint;
    }

    /**
     * Changing this value on CUSTOM changes the login page for every later reader of CUSTOM,
     * because the constant is shared process-wide.
     */
    public void setAuthforteEndpoint(String authforteEndpoint) {
        if(CUSTOM == this)
            this.authforteEndpoint = authforteEndpoint;
    }

    public void setJwksEndpoint(String jwksEndpoint) {
        if(CUSTOM == this)
            this.jwksEndpoint = jwksEndpoint;
    }

    /**
     * This is the last of the eight guarded setters, and like the others it writes only when this
     * is CUSTOM.
     */
    public void setWellKnown(String wellKnown) {
        if(CUSTOM == this)
            this.wellKnown = wellKnown;
    }
}
