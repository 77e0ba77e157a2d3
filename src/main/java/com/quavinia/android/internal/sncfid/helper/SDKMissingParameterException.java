/*
 * Configuration error type with one code, INIT_FAILED (201), whose French message asks the caller
 * to check the initialisation fields; other codes produce an empty message.
 */
package com.quavinia.android.internal.sncfid.helper;

public class SDKMissingParameterException extends SDKException {

    public final static int INIT_FAILED = 201;

    public SDKMissingParameterException(int errorCode) {
        super(errorCode);
    }

    @Override
    public String getMessage() {
        switch (errorCode) {
            case INIT_FAILED:
                return "Un des champs d’initialisation n’est pas renseigné, veuillez vérifier la configuration.";
        }
        return "";
    }
}
