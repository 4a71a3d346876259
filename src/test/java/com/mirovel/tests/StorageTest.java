/*
 * Checks encrypted preferences: Storage and SecurePreferences keep key names readable in the XML
 * file while hiding values, move a plain preference file to the encrypted form on first open,
 * refuse string sets, and read a record sealed for another device name as the default. The last
 * test checks that JoseObjectManager keeps a signed JWS across separate instances. Each test calls
 * start() first so that context is set.
 */
package com.mirovel.tests;

import android.content.SharedPreferences;

import com.mirovel.mobile.sdk.android.library.model.JoseObjectManager;
import com.mirovel.mobile.sdk.android.library.model.entity.Challenge;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import unnamed.SecurePreferences;
import unnamed.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StorageTest extends LibraryTest {

    @Test
    public void valuesReadBackAndFileHoldsNoPlainValue() throws Exception {
        start();
        Storage storage = new Storage(context, "notes");
        storage.putString("name", "plain secret");
        storage.putInt("count", 4242);
        storage.putBoolean("flag", true);
        storage.putString("challenge", "{\"challenge\":\"12345678\"}");
        assertEquals("plain secret", storage.getString("name"));
        assertEquals(4242, (int) storage.getInt("count", 0));
        assertTrue(storage.getBoolean("flag"));
        // A stored JSON string comes back through getObject as a Challenge, here with challenge
        // 12345678.
        assertEquals("12345678", storage.getObject("challenge", Challenge.class).getChallenge());
        // Reads the raw file at Android's preferences path, shared_prefs/notes.xml under the data
        // dir, to see what is actually written.
        String file = new String(Files.readAllBytes(new File(context.getDataDir(), "shared_prefs/notes.xml").toPath()));
        // Key names are stored as written, while neither the string nor the number 4242 appears
        // anywhere in the file.
        assertTrue(file.contains("name"));
        assertFalse(file.contains("plain secret") || file.contains("4242"));
    }

    @Test
    public void plainFileIsMigratedOnFirstOpen() throws Exception {
        start();
        SharedPreferences plain = context.getSharedPreferences("old", 0);
        // A file written through the plain SharedPreferences API before any Storage opens it.
        plain.edit().putString("name", "kept").putInt("count", 7).commit();
        Storage storage = new Storage(context, "old");
        assertEquals("kept", storage.getString("name"));
        assertEquals(7, (int) storage.getInt("count", 0));
        // After migration the plain API no longer reads "kept", so the value in the same file was
        // rewritten in encrypted form.
        assertNotEquals("kept", plain.getString("name", null));
        storage.putString("name", "changed");
        // A fresh Storage over the same file reads the change, so the value comes from the file
        // and not from the first instance.
        assertEquals("changed", new Storage(context, "old").getString("name"));
        ((SharedPreferences) SecurePreferences.open(context, "old")).edit().clear().commit();
        // After the whole file is cleared through SecurePreferences, the older Storage instance
        // can still write and a new one read the value.
        storage.putString("name", "after clear");
        assertEquals("after clear", new Storage(context, "old").getString("name"));
    }

    @Test
    public void stringSetsAreRefusedAndUnreadableRecordsReadAsDefault() throws Exception {
        start();
        SharedPreferences preferences = SecurePreferences.open(context, "sets");
        try {
            // Both the getter and the editor's putter throw UnsupportedOperationException; the put
            // throws before any commit.
            preferences.getStringSet("set", null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            preferences.edit().putStringSet("set", Collections.singleton("a"));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        preferences.edit().putString("name", "device bound").commit();
        // Changing the device name after the write leaves the record unreadable: getString falls
        // back to the given default, yet contains still finds the key.
        config.deviceName = "another device";
        assertEquals("default", preferences.getString("name", "default"));
        assertTrue(preferences.contains("name"));
    }

    @Test
    public void idTokenIsKeptAcrossInstancesAndClearedByNull() throws Exception {
        start();
        JWSObject token = new JWSObject(new JWSHeader(JWSAlgorithm.HS256), new Payload("{\"sub\":\"user\"}"));
        // This JOSE library's HMAC signer needs a secret of at least 256 bits for HS256; the 32
        // characters give 32 bytes.
        token.sign(new MACSigner("0123456789abcdef0123456789abcdef"));
        // Each step uses a new manager, so loadObject must read from storage and not from the
        // instance that stored.
        new JoseObjectManager(config, context).storeObject(token);
        JOSEObject loaded = new JoseObjectManager(config, context).loadObject();
        assertEquals(token.serialize(), loaded.serialize());
        // Storing null clears the saved object, and loading then yields null.
        new JoseObjectManager(config, context).storeObject(null);
        assertNull(new JoseObjectManager(config, context).loadObject());
    }
}
