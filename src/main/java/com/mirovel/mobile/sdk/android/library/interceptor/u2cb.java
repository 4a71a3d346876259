package com.mirovel.mobile.sdk.android.library.interceptor;

import com.squareup.okhttp.Request;

/**
 * The request that ReflectiveInterceptor sends instead of the caller's, as the app set it.
 */
public final class u2cb {
    private static Request request;

    public static Request ˊ() {
        return request;
    }

    public static void setRequest(Request replacement) {
        request = replacement;
    }
}
