/*
 * Server-side error type for a rejected grant (501) and a failed server identity check (502).
 * getMessage returns French text for these two codes and an empty string otherwise, without
 * falling back to the base table.
 */
package com.quavinia.android.internal.sncfid.helper;

public class SDKServerException extends SDKException {

    public final static int INVALID_GRANT = 501;
    public final static int PINNING_FAILED = 502;

    public SDKServerException(int errorCode) {
        super(errorCode);
    }

    @Override
    public String getMessage() {
        super.getMessage();
        switch (errorCode) {
            case INVALID_GRANT:
                return "Erreur lors de la récupération des tokens";
            case PINNING_FAILED:
                return "La vérification de l'identité du serveur a échoué.";
        }
        return "";
    }
}
