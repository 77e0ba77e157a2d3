/*
 * Connectivity error type: 401 means the authentication server could not be reached, and 402 means
 * the device has no connection. The message is logged once at construction, and unknown codes give
 * an empty string.
 */
package com.quavinia.android.internal.sncfid.helper;

public class SDKServerUnreachableException extends SDKException {

    public final static int NETWORK_UNREACHABLE = 401;
    public final static int DEVICE_NOT_CONNECTED = 402;

    public SDKServerUnreachableException(int errorCode) {
        super(errorCode);
    }

    @Override
    public String getMessage() {
        switch (errorCode) {
            case NETWORK_UNREACHABLE:
                return "Le serveur d’authentification est injoignable, veuillez renouveler votre demande.";
            case DEVICE_NOT_CONNECTED:
                return "Le terminal n’est pas connecté, impossible de joindre le serveur d’authentification.";
        }
        return "";
    }
}
