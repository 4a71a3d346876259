package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of verifying an ID token.
 */
public interface VerificationHandler {
    void onSuccess();

    void onFailure();
}
