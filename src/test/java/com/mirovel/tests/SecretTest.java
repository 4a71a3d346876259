package com.mirovel.tests;

import org.junit.Test;

import unnamed.u5d9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SecretTest extends LibraryTest {

    @Test
    public void pinGivesSecretBack() throws Exception {
        start();
        u5d9 store = new u5d9(context);
        store.writeSecret("2468".toCharArray(), "00112233445566778899AABBCCDDEEFF");
        assertTrue(store.exists());
        assertEquals("00112233445566778899AABBCCDDEEFF", store.readSecret("2468".toCharArray()));
        assertNotEquals("00112233445566778899AABBCCDDEEFF", store.readSecret("1357".toCharArray()));
        store.remove();
        assertFalse(store.exists());
    }
}
