package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of verifying an ID token.
 */
public interface u2bb {
    void onSuccess();

    void onFailure();
}
