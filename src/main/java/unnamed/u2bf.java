/*
 * Derives a key of keyBits bits from a password, salt and iteration count with PBKDF2 over
 * HMAC-SHA1. The result is wrapped as a SecretKeySpec labeled with algorithm; the label does not
 * change the derived bytes.
 */
package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based key derivation (PBKDF2), called by reflection.
 */
public final class u2bf {

    public static SecretKeySpec ˊ(char[] password, byte[] salt, int iterations, String algorithm, int keyBits) throws GeneralSecurityException {
        PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterations, keyBits);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).getEncoded();
        // Clears the spec's own copy of the password; the caller's array is left as it is.
        keySpec.clearPassword();
        return new SecretKeySpec(key, algorithm);
    }
}
