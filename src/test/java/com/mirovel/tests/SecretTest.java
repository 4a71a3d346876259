/*
 * Writes a hex secret under PIN 2468 through SecretStore, then checks the same PIN reads it back,
 * another PIN reads back something else rather than throwing, and remove() leaves nothing stored.
 */
package com.mirovel.tests;

import org.junit.Test;

import unnamed.SecretStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SecretTest extends LibraryTest {

    @Test
    public void pinGivesSecretBack() throws Exception {
        start();
        SecretStore store = new SecretStore(context);
        store.writeSecret("2468".toCharArray(), "00112233445566778899AABBCCDDEEFF");
        assertTrue(store.exists());
        assertEquals("00112233445566778899AABBCCDDEEFF", store.readSecret("2468".toCharArray()));
        assertNotEquals("00112233445566778899AABBCCDDEEFF", store.readSecret("1357".toCharArray()));
        store.remove();
        assertFalse(store.exists());
    }
}
