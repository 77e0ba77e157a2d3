package com.quavinia.android.internal.sncfid;

/**
 * Enum for used tokens.
 */
public enum TokenType {
    /**
     * TokenHelper uses these names as file names, so renaming one orphans its stored value.
     */
    TOKEN_TYPE_ID,
    TOKEN_TYPE_USERINFO,
    TOKEN_TYPE_ACCESS,
    TOKEN_TYPE_REFRESH,
    TOKEN_EXPIRATION
}
