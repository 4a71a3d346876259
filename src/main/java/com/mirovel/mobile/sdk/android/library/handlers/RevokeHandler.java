package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of a revocation, implemented by the app.
 */
public interface RevokeHandler {
    void requestSuccess();

    void requestError();
}
