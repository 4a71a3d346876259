package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of reading the stored tokens, implemented by the app.
 */
public interface ReadTokensHandler {
    void readSuccess(String refreshToken);

    void readException(Exception exception);
}
