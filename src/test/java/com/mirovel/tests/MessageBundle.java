package com.mirovel.tests;

import android.os.BaseBundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A push message's bundle: it answers the message's JSON for any key. */
@Implements(BaseBundle.class)
public class MessageBundle {

    @Implementation
    protected String getString(String key) {
        return "{\"id\":\"tx-42\"}";
    }
}
