package com.quavinia.android.internal.sncfid;

import java.io.Serializable;

public interface Callback extends Serializable {

    /**
     * Callback at end of successfull authentification
     */
    void onSuccess();

    /**
     * Callback in case of error during authentification
     * @param exception : exception related to error
     */
    void onFailure(final Exception exception);
}
