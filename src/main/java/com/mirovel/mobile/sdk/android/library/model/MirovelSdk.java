/*
 * Creates and holds the library's shared objects. init sets up SecurePreferences and the HTTP
 * client first, then one JoseObjectManager shared by the token manager and the registration, then
 * an empty encryption session. The getters return static fields, so they are null before init, and
 * a second init replaces every object.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;

import unnamed.SecurePreferences;
import unnamed.HttpClient;

/**
 * The library's start, and the shared parts that it creates.
 */
public final class MirovelSdk {
    private static ClientRegistration registration;
    private static TokenManager tokenManager;
    private static EncryptionSession session;

    public static void init(MirovelClientConfigModel configModel, Context context) {
        SecurePreferences.init(configModel, context);
        // Must run before the managers are created, because their constructors call
        // HttpClient.getClient().
        HttpClient.init(context, configModel);
        // The same instance goes to both managers, so discovery data stored by registration is
        // visible to token processing.
        JoseObjectManager joseObjectManager = new JoseObjectManager(configModel, context);
        tokenManager = new TokenManager(configModel, joseObjectManager, context);
        registration = new ClientRegistration(configModel, context, joseObjectManager);
        session = new EncryptionSession();
    }

    public static ClientRegistration getRegistration() {
        return registration;
    }

    public static TokenManager getTokenManager() {
        return tokenManager;
    }

    public static EncryptionSession getSession() {
        return session;
    }
}
