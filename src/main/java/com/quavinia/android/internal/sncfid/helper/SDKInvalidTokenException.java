/*
 * Token-related SDK errors use codes 101 to 110, with 106 unused, and each is mapped to a French
 * message by a getMessage that replaces the base table entirely. The message is logged as soon as
 * the exception is built. For example, new SDKInvalidTokenException(ACCESS_TOKEN_EXPIRED) logs
 * "Error 102 : L’access token est expiré, ...".
 */
package com.quavinia.android.internal.sncfid.helper;

public class SDKInvalidTokenException extends SDKException {

    public final static int REFRESH_TOKEN_EXPIRED = 101;
    public final static int ACCESS_TOKEN_EXPIRED = 102;
    public final static int ACCESS_TOKEN_NONEXISTENT = 103;
    public final static int INVALID_IDTOKEN = 104;
    public final static int REFRESH_TOKEN_NONEXISTENT = 105;
    public final static int ID_TOKEN_NONEXISTENT = 107;
    public final static int ID_TOKEN_EXPIRED = 108;
    public final static int ID_TOKEN_INCORRECT = 109;
    public final static int INVALID_ID_TOKEN_SIGNATURE = 110;

    public SDKInvalidTokenException(int errorCode) {
        super(errorCode);
    }

    /**
     * The description reaches Exception but not getMessage, so it is not part of the logged line.
     */
    public SDKInvalidTokenException(String description, int errorCode) {
        super(description, errorCode);
    }

    @Override
    public String getMessage() {
        switch (errorCode) {
            case REFRESH_TOKEN_EXPIRED:
                return "Le refresh token est expiré, veuillez vous ré-authentifier.";
            case ACCESS_TOKEN_EXPIRED:
                return "L’access token est expiré, veuillez demander un nouveau jeton au serveur d’authentification.";
            case ACCESS_TOKEN_NONEXISTENT:
                return "L’access token n’existe pas, veuillez vous authentifier.";
            case INVALID_IDTOKEN:
                return "L’ID token est invalide, veuillez vous authentifier.";
            case REFRESH_TOKEN_NONEXISTENT:
                return "Le refresh token n’existe pas, veuillez vous authentifier.";
            case ID_TOKEN_NONEXISTENT:
                return "L'ID token n’existe pas, veuillez vous authentifier.";
            case ID_TOKEN_EXPIRED:
                return "L'ID token est expiré.";
            case ID_TOKEN_INCORRECT:
                return "L'ID token est incorrect.";
            case INVALID_ID_TOKEN_SIGNATURE:
                return "La signature de l'ID Token est incorrecte.";
        }
        // Unlisted codes, such as 106 or a base-class code like 400, give an empty message.
        return "";
    }
}
