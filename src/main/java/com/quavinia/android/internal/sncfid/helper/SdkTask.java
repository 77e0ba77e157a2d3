/*
 * Base for SDK tasks: its background step does nothing, and subclasses must supply clean().
 */
package com.quavinia.android.internal.sncfid.helper;

import android.os.AsyncTask;

public abstract class SdkTask extends AsyncTask<Void, Void, Void> {
    public abstract void clean();

    @Override
    protected Void doInBackground(Void... voids) { return null; }
}
