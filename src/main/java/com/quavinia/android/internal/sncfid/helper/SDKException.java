/*
 * Base checked exception for the SDK. Each instance carries an integer error code, and getMessage
 * maps that code to a fixed French message instead of returning the constructor's description.
 * Every construction immediately logs "Error <code> : <message>" at error level through LogHelper.
 * Subclasses change the logged text by overriding getMessage with their own code tables.
 */
package com.quavinia.android.internal.sncfid.helper;

import java.io.Serializable;

public class SDKException extends Exception implements Serializable {

    public final static int CONNECTION_CANCELLED = 403;

    public final static int HTTP_ERROR = 400;
    public final static int COULD_NOT_GET_TOKENS = 404;
    public final static int INVALID_ANDROID_VERSION = 405;
    public final static int INVALID_SCOPE = 406;
    public final static int UNKNOWN_ERROR = 407;
    public final static int COULD_NOT_SAVE_TOKENS = 408;
    public final static int NO_REMOTE_SIGNING_KEY = 409;
    public final static int LOGOUT_FAILED = 410;
    public final static int MISSING_RESTRICTION = 411;
    public final static int INVALID_AUTH_TYPE = 412;

    /**
     * This is set before displayLogs runs because getMessage switches on it. Subclass overrides
     * are also called from this constructor, and they see the value already assigned.
     */
    protected final int errorCode;

    public SDKException(int errorCode) {
        this.errorCode = errorCode;
        displayLogs();
    }

    /**
     * The description is stored by Exception, but getMessage never returns it, so it appears
     * neither in the log line nor in the message.
     */
    public SDKException(String description, int errorCode) {
        super(description);
        this.errorCode = errorCode;
        displayLogs();
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        super.getMessage();
        switch (errorCode) {
            case HTTP_ERROR:
                return "Une erreur réseau est survenue.";
            case CONNECTION_CANCELLED:
                return "La cinématique d'authentification a été annulée par l'utilisateur.";
            case COULD_NOT_GET_TOKENS:
                return "Impossible de récupérer les tokens.";
            case INVALID_ANDROID_VERSION:
                return "Cette fonctionnalité n'est pas supportée par cette version d'Android.";
            case INVALID_SCOPE:
                return "Au moins l'un des scopes demandé est invalide.";
            case UNKNOWN_ERROR:
                return "Une erreur inconnue est survenue.";
            case COULD_NOT_SAVE_TOKENS:
                return "Une erreur est survenue lors de la sauvegarde des jetons.";
            case NO_REMOTE_SIGNING_KEY:
                return "Le serveur distant ne contient pas de clés permettant la vérification de la signature.";
            case LOGOUT_FAILED:
                return "La déconnexion à échoué.";
            case MISSING_RESTRICTION:
                return "Une restriction nécessaire à l'authentification transparente n'est pas présente dans la configuration actuelle.";
            case INVALID_AUTH_TYPE:
                return "L'authentification transparente est désactivée sur ce terminal.";
        }
        // Codes outside 400 to 412, for example 500, give an empty string, which is logged as
        // "Error 500 : ".
        return "";
    }

    private void displayLogs() {
        printErrorMessage(getMessage());
    }

    private void printErrorMessage(String message) {
        LogHelper.e("Error " + errorCode + " : " + message);
    }
}
