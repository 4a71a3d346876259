package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of saving the tokens, implemented by the app.
 */
public interface StorageHandler {
    void storageSuccess();

    void storageError();
}
