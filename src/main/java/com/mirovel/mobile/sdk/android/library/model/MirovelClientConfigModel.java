package com.mirovel.mobile.sdk.android.library.model;

/**
 * The app's configuration of the library, implemented by the app.
 */
public interface MirovelClientConfigModel {

    String getAppIdentifier();

    String getAppPlatform();

    String getAppVersion();

    String getDeviceName();

    String getBaseUrl();

    /** Hash of the pinned key store, as CryptoUtils.digestHex gives it. */
    String getKeyStoreHash();

    /** Raw resource id of the pinned key store. */
    int getCertificatePinningKeyStore();

    int getHttpClientTimeout();

    int getMaxPinFailures();

    boolean shouldStoreCookies();
}
