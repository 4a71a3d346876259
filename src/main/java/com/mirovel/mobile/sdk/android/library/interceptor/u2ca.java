/*
 * Logs the method and URL before passing a request on, and the status code and URL after.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Debug interceptor, created by reflection: logs each request and the code of its response.
 */
public final class u2ca implements Interceptor {
    private static final String TAG = u2ca.class.getName();

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Log.d(TAG, request.method() + " " + request.urlString());
        // If the rest of the chain throws, the exception propagates and the second log line is not
        // written.
        Response response = chain.proceed(request);
        Log.d(TAG, response.code() + " " + request.urlString());
        return response;
    }
}
