/*
 * Fatal-error variant whose message table knows only FATAL_EXCEPTION (202). Any other code,
 * including the base-class codes, yields an empty message.
 */
package com.quavinia.android.internal.sncfid.helper;

public class SDKFatalException extends SDKException {

    public final static int FATAL_EXCEPTION = 202;

    public SDKFatalException(int errorCode) {
        super(errorCode);
    }

    @Override
    public String getMessage() {
        switch (errorCode) {
            case FATAL_EXCEPTION:
                return "Votre terminal semble être rooté";
        }
        return "";
    }
}
