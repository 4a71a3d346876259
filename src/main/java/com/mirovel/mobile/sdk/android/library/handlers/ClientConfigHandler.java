package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of fetching the client config, implemented by the app.
 */
public interface ClientConfigHandler {
    void clientConfigSuccess();

    void clientConfigError();
}
