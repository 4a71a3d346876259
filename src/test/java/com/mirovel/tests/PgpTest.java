/*
 * Checks the PGP helpers: a message sealed to a generated key opens only with that key's secret
 * key and password, the generated key is at least 2048 bits, and a message encrypted without an
 * integrity packet is refused. That last message is built directly with the spongycastle
 * generators, not with PgpCrypto.encrypt, so its form is fixed by the test.
 */
package com.mirovel.tests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

import unnamed.PgpCrypto;
import unnamed.PgpKeyGenerator;
import unnamed.PgpFailure;
import unnamed.PgpKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PgpTest {

    @Test
    public void opensOnlyWithTheSecretKeyAndItsPassword() {
        PgpKey key = PgpKeyGenerator.generatePgpKey("user@example.com", "secret".toCharArray());
        byte[] sealed = PgpCrypto.encrypt("pay 10".getBytes(StandardCharsets.UTF_8), key.getPublicKey());
        assertEquals("pay 10", new String(PgpCrypto.decrypt(sealed, key.getSecretKey(), "secret".toCharArray()), StandardCharsets.UTF_8));
        // Two failing cases paired by index: a different key with the right password, then the
        // right key with a wrong password; each must throw PgpFailure.
        byte[][] wrong = {PgpKeyGenerator.generatePgpKey("other@example.com", "secret".toCharArray()).getSecretKey(), key.getSecretKey()};
        String[] passwords = {"secret", "guess"};
        for (int i = 0; i < wrong.length; i++) {
            try {
                PgpCrypto.decrypt(sealed, wrong[i], passwords[i].toCharArray());
                // fail() throws AssertionError, which the PgpFailure clause does not catch, so a
                // decryption that succeeds fails the test.
                fail();
            } catch (PgpFailure expected) {
            }
        }
    }

    @Test
    public void keysAreStrongAndMessagesWithoutIntegrityCheckAreRefused() throws Exception {
        PgpKey key = PgpKeyGenerator.generatePgpKey("user@example.com", "secret".toCharArray());
        // Parses the exported public key bytes as a key ring and takes its master key to read its
        // strength.
        PGPPublicKey publicKey = new PGPPublicKeyRing(key.getPublicKey(), new BcKeyFingerprintCalculator()).getPublicKey();
        assertTrue(publicKey.getBitStrength() >= 2048);
        ByteArrayOutputStream literal = new ByteArrayOutputStream();
        // Wraps the text in a binary literal packet whose declared length, 6, is the byte count of
        // "pay 99" in UTF-8.
        OutputStream plain = new PGPLiteralDataGenerator().open(literal, PGPLiteralData.BINARY, "", 6, new Date());
        plain.write("pay 99".getBytes(StandardCharsets.UTF_8));
        plain.close();
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                new BcPGPDataEncryptorBuilder(PGPEncryptedData.CAST5).setSecureRandom(new SecureRandom()));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(publicKey));
        ByteArrayOutputStream unchecked = new ByteArrayOutputStream();
        // Opened with the literal packet's exact size, so the encrypted packet gets a definite
        // length.
        OutputStream sealed = generator.open(unchecked, literal.size());
        sealed.write(literal.toByteArray());
        sealed.close();
        try {
            // The right key and password, yet decryption must still throw PgpFailure because the
            // integrity check is absent.
            PgpCrypto.decrypt(unchecked.toByteArray(), key.getSecretKey(), "secret".toCharArray());
            fail();
        } catch (PgpFailure expected) {
        }
    }
}
