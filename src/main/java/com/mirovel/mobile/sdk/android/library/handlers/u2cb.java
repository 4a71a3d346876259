package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of fetching the client config, implemented by the app.
 */
public interface u2cb {
    void clientConfigSuccess();

    void clientConfigError();
}
