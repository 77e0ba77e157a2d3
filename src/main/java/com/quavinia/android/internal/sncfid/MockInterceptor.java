/*
 * Passes every request through the OkHttp chain unchanged and returns the real response, so adding
 * it alters no traffic.
 */
package com.quavinia.android.internal.sncfid;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;

class MockInterceptor implements Interceptor {
    private static final MediaType MEDIA_JSON = MediaType.parse("application/json");
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
