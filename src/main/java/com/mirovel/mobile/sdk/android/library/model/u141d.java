package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;

import unnamed.u1d54;
import unnamed.u2ee;

/**
 * The library's start, and the shared parts that it creates.
 */
public final class u141d {
    private static u2cb registration;
    private static aux tokenManager;
    private static EncryptionSession session;

    public static void init(MirovelClientConfigModel configModel, Context context) {
        u1d54.init(configModel, context);
        u2ee.init(context, configModel);
        JoseObjectManager joseObjectManager = new JoseObjectManager(configModel, context);
        tokenManager = new aux(configModel, joseObjectManager, context);
        registration = new u2cb(configModel, context, joseObjectManager);
        session = new EncryptionSession();
    }

    public static u2cb getRegistration() {
        return registration;
    }

    public static aux getTokenManager() {
        return tokenManager;
    }

    public static EncryptionSession getSession() {
        return session;
    }
}
