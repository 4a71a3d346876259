package com.mirovel.mobile.sdk.android.library.model;

/**
 * The key agreed with the server for the encrypted transport, and the id of its session.
 */
public final class EncryptionSession {
    private String secret;
    private String sessionId;

    public synchronized boolean hasNoKey() {
        return secret == null;
    }

    /** The agreed secret as a decimal number. */
    public synchronized String getSecret() {
        return secret;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized void set(String secret, String sessionId) {
        this.secret = secret;
        this.sessionId = sessionId;
    }

    public synchronized void clear() {
        set(null, null);
    }
}
