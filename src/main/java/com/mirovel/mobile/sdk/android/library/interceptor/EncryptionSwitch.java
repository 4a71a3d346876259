/*
 * Stores one flag for the encrypted transport in the default shared preferences. The flag starts
 * off and can only be turned on.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The switch of the encrypted transport, kept in the app's preferences.
 */
public final class EncryptionSwitch {
    private static final String ENCRYPTED_TRANSPORT = "encrypted_transport";
    private final SharedPreferences preferences;

    public EncryptionSwitch(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final boolean isEnabled() {
        // False until enable has been called on this app's preferences.
        return preferences.getBoolean(ENCRYPTED_TRANSPORT, false);
    }

    public final void enable() {
        // commit writes synchronously, so isEnabled returns true as soon as enable returns. No
        // method turns the flag back off.
        preferences.edit().putBoolean(ENCRYPTED_TRANSPORT, true).commit();
    }
}
