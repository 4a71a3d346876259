package com.mirovel.mobile.sdk.android.library.handlers;

import android.text.TextUtils;

/**
 * Scope of a token request.
 */
public final class Scope {

    /** The scopes as one space-separated string. */
    public static String join(String[] scopes) {
        return TextUtils.join(" ", scopes);
    }
}
