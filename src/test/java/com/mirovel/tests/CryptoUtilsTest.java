/*
 * Checks CryptoUtils. Encryption with a hex key must round-trip and differ on each call, and hex
 * conversion must give uppercase. The byte and stream digests must agree, and a PIN-derived key
 * must depend on both the PIN and a per-install salt kept in shared preferences.
 */
package com.mirovel.tests;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import unnamed.CryptoUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

public class CryptoUtilsTest extends LibraryTest {

    @Test
    public void encryptsWithHexKeyAndConvertsHex() throws Exception {
        String key = CryptoUtils.toHex(CryptoUtils.randomBytes(32));
        byte[] data = CryptoUtils.fromHex("00FF10A0B1C2D3E4F5060708090A0B0C");
        byte[] sealed = CryptoUtils.encrypt(key, data);
        assertNotEquals(CryptoUtils.toHex(data), CryptoUtils.toHex(sealed));
        // Encrypting the same data twice gives different output, so the result cannot be predicted
        // from key and data alone.
        assertNotEquals(CryptoUtils.toHex(sealed), CryptoUtils.toHex(CryptoUtils.encrypt(key, data)));
        assertArrayEquals(data, CryptoUtils.decrypt(key, sealed));
        assertEquals("00FF10A0B1C2D3E4F5060708090A0B0C", CryptoUtils.toHex(data));
        try {
            CryptoUtils.encrypt("", data);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void digestsAgree() {
        byte[] data = "message".getBytes(StandardCharsets.UTF_8);
        String digest = CryptoUtils.digestHex(data);
        // The byte-array digest is upper-cased before comparing, so the two digests may differ
        // only in letter case.
        assertEquals(digest.toUpperCase(), CryptoUtils.digestHex(new ByteArrayInputStream(data)));
        assertNotEquals(digest, CryptoUtils.digestHex("messagf".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void derivedKeyIsSaltedPerInstall() throws Exception {
        start();
        String key = CryptoUtils.deriveKey("2468".toCharArray(), context);
        assertEquals(key, CryptoUtils.deriveKey("2468".toCharArray(), context));
        assertNotEquals(key, CryptoUtils.deriveKey("1357".toCharArray(), context));
        // The derived key must not equal the plain digest of the PIN.
        assertNotEquals(key, CryptoUtils.digestHex("2468".getBytes(StandardCharsets.UTF_8)));
        // a new install: its preferences, and so its salt, are gone
        for (File preferences : new File(context.getDataDir(), "shared_prefs").listFiles()) {
            context.deleteSharedPreferences(preferences.getName().replace(".xml", ""));
        }
        // With the preferences deleted, deriveKey makes a new salt, so the same PIN now gives a
        // different key.
        assertNotEquals(key, CryptoUtils.deriveKey("2468".toCharArray(), context));
    }
}
