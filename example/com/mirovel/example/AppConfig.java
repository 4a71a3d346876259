/*
 * Builds the library configuration for the example from a base URL and any pinned certificates.
 * The constructor turns the certificates into a BKS key store held only as bytes and records that
 * store's hex digest. context() then wraps the app context so that the raw resource id reported by
 * getCertificatePinningKeyStore opens those same bytes. The hash and the resource therefore
 * describe one store. The remaining getters return fixed values or the public fields.
 */
package com.mirovel.example;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import unnamed.CryptoUtils;

/**
 * The app's configuration of the library, with the pinned key store that the app ships as a raw
 * resource.
 */
public final class AppConfig implements MirovelClientConfigModel {
    public static final String APP = "com.example.wallet";
    /**
     * The id that getCertificatePinningKeyStore reports and that the wrapped Resources intercepts.
     * The two must stay equal.
     */
    public static final int KEY_STORE = 0x7f0c0000;

    private final String baseUrl;
    private final byte[] keyStore;
    public String keyStoreHash;
    public boolean storeCookies = true;
    public int timeout = 10000;
    public String deviceName = "Pixel";

    /** The key store pins the given certificates. */
    public AppConfig(String baseUrl, Certificate... pinned) throws Exception {
        this.baseUrl = baseUrl;
        KeyStore store = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        // Loading with null initializes an empty store, which KeyStore requires before entries can
        // be set.
        store.load(null, null);
        for (int i = 0; i < pinned.length; i++) {
            // Aliases run server0, server1 and so on. With no certificates passed, the store is
            // saved empty.
            store.setCertificateEntry("server" + i, pinned[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The store is saved with an empty password, so anything reading it back needs an empty
        // password too.
        store.store(out, new char[0]);
        keyStore = out.toByteArray();
        // The digest is taken over exactly the bytes that openRawResource serves later.
        keyStoreHash = CryptoUtils.digestHex(new ByteArrayInputStream(keyStore));
    }

    /** The app's context, whose resources serve the key store. */
    public Context context(Context app) {
        Resources appResources = app.getResources();
        // Built from the app's own assets, metrics and configuration, so every other resource
        // behaves as before. Each KEY_STORE open returns a fresh stream over the same array.
        final Resources resources = new Resources(app.getAssets(), appResources.getDisplayMetrics(), appResources.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return id == KEY_STORE ? new ByteArrayInputStream(keyStore) : super.openRawResource(id);
            }
        };
        // Only getResources is overridden. Every other call goes to the app context.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Override public String getAppIdentifier() { return APP; }
    @Override public String getAppPlatform() { return "android"; }
    @Override public String getAppVersion() { return "1.0"; }
    @Override public String getDeviceName() { return deviceName; }
    @Override public String getBaseUrl() { return baseUrl; }
    @Override public String getKeyStoreHash() { return keyStoreHash; }
    @Override public int getCertificatePinningKeyStore() { return KEY_STORE; }
    @Override public int getHttpClientTimeout() { return timeout; }
    @Override public int getMaxPinFailures() { return 3; }
    @Override public boolean shouldStoreCookies() { return storeCookies; }
}
