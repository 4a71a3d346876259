package com.mirovel.tests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import unnamed.u2b9;
import unnamed.u559;
import unnamed.ufe73;
import unnamed.uff9e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PgpTest {

    @Test
    public void opensOnlyWithTheSecretKeyAndItsPassword() {
        uff9e key = u559.generatePgpKey("user@example.com", "secret".toCharArray());
        byte[] sealed = u2b9.encrypt("pay 10".getBytes(StandardCharsets.UTF_8), key.getPublicKey());
        assertEquals("pay 10", new String(u2b9.decrypt(sealed, key.getSecretKey(), "secret".toCharArray()), StandardCharsets.UTF_8));
        byte[][] wrong = {u559.generatePgpKey("other@example.com", "secret".toCharArray()).getSecretKey(), key.getSecretKey()};
        String[] passwords = {"secret", "guess"};
        for (int i = 0; i < wrong.length; i++) {
            try {
                u2b9.decrypt(sealed, wrong[i], passwords[i].toCharArray());
                fail();
            } catch (ufe73 expected) {
            }
        }
    }
}
