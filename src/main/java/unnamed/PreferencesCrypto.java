/*
 * Encrypts single preference values into EncryptedData and decrypts them back into strings,
 * numbers or booleans. Each encrypt call draws a fresh 16-byte salt and a block-sized IV from the
 * shared random source. It then gets a Key from a reflectively loaded helper, passing key material
 * built from app and device identity, and packs the ciphertext, IV, salt and iteration count
 * together. Decryption rebuilds the same Key from the values stored in the model. Algorithm and
 * charset names are rebuilt at run time by decode, and the typed decrypt methods fall back to the
 * caller's default when a GeneralSecurityException escapes.
 */
package unnamed;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.EncryptedData;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

final class PreferencesCrypto {
    /**
     * Written into every EncryptedData by encrypt; decryption reads the count back from the model
     * instead, so values written under another count still open.
     */
    private static int iterationCount;
    private final MirovelClientConfigModel config;
    private final Context context;
    /**
     * Read by decode in two ways: single entries are picked out as its arguments, and runs of
     * entries are added as per-character steps.
     */
    private static final byte[] data = {25, -111, 125, -67, 0, -13, -24, 12, 5, 15, 5, 15, -35, 21, 0, 2, -19, 34, -4, -7,
            17, -29, 28, 18, 4, 1, 6, 6, -6};

    static {
        iterationCount = 1000;
    }

    public PreferencesCrypto(MirovelClientConfigModel configModel, Context context) {
        this.config = configModel;
        this.context = context;
    }

    public final EncryptedData encrypt(String value) throws GeneralSecurityException {
        try {
            byte[] valueAsBytes = toBytes(value);

            Object random;
            try {
                // con$u6e5 turns the one-character name into class u2c8, whose static ˊ() gives
                // the shared instance. The catch unwraps the InvocationTargetException from
                // Method.invoke so that the target's own exception reaches the outer catch.
                random = con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            byte[] salt;
            try {
                // Calls u2c8.ˊ(int) on that instance to get 16 new SecureRandom bytes per call, so
                // the same value encrypted twice gets different salts.
                salt = (byte[]) con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", int.class).invoke(random, 16);
            } catch (Throwable e) {
                throw e.getCause();
            }
            char[] keyMaterial = keyMaterial();
            int iterations = iterationCount;
            String keyAlgorithm = decode((byte) data[25], (byte) data[4], (byte) data[20]).intern();
            Key secretKey;
            try {
                // Loads u2bf through u2bf$u2c7 and calls its static ˊ with the key material, salt,
                // count, algorithm name and 128. decryptValue makes the same call with the model's
                // salt and count, and the two calls must match or the keys differ.
                secretKey = (Key) u2bf$u2c7.י("\u02bf")
                        .getMethod("\u02ca", char[].class, byte[].class, int.class, String.class, int.class)
                        .invoke(null, keyMaterial, salt, iterations, keyAlgorithm, 128);
            } catch (Throwable e) {
                throw e.getCause();
            }

            byte cipherOffset = (byte) data[4];
            Cipher cipher = Cipher.getInstance(decode(cipherOffset, cipherOffset, cipherOffset).intern());
            // The IV is exactly one cipher block long and is drawn the same way as the salt.
            int blockSize = cipher.getBlockSize();
            Object ivRandom;
            try {
                ivRandom = con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            byte[] iv;
            try {
                iv = (byte[]) con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", int.class).invoke(ivRandom, blockSize);
            } catch (Throwable e) {
                throw e.getCause();
            }
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

            byte[] encrypted = cipher.doFinal(valueAsBytes);

            // getIV returns a copy of the IV. The salt and count travel with the ciphertext
            // because decryptValue needs them to rebuild the key.
            return new EncryptedData(encrypted, ivSpec.getIV(), salt, iterationCount);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final String decryptString(EncryptedData model, String defValue) {
        try {
            // sneakyThrow rethrows the original object, so a GeneralSecurityException from the
            // cipher or the charset lands in this catch. Anything else, such as a reflection
            // failure, still escapes.
            return decryptValue(model);
        } catch (GeneralSecurityException e) {
            return defValue;
        }
    }

    public final int decryptInt(EncryptedData model, int defValue) {
        try {
            // A NumberFormatException from parseInt is not caught, so a decrypted text that is not
            // an integer throws instead of giving defValue; the long and float variants behave the
            // same way.
            return Integer.parseInt(decryptValue(model));
        } catch (GeneralSecurityException e) {
            return defValue;
        }
    }

    public final long decryptLong(EncryptedData model, long defValue) {
        try {
            return Long.parseLong(decryptValue(model));
        } catch (GeneralSecurityException e) {
            return defValue;
        }
    }

    public final float decryptFloat(EncryptedData model, float defValue) {
        try {
            return Float.parseFloat(decryptValue(model));
        } catch (GeneralSecurityException e) {
            return defValue;
        }
    }

    public final boolean decryptBoolean(EncryptedData model, boolean defValue) {
        try {
            // parseBoolean never throws: any text other than "true", in any case, gives false. So
            // defValue comes back only when decryption fails.
            return Boolean.parseBoolean(decryptValue(model));
        } catch (GeneralSecurityException e) {
            return defValue;
        }
    }

    private String decryptValue(EncryptedData model) throws GeneralSecurityException {
        try {
            char[] keyMaterial = keyMaterial();
            byte[] salt = model.getSalt();
            // Salt and count come from the model, not from iterationCount, so this rebuilds the
            // key for anything encrypt produced.
            int iterations = model.getIterations();
            String keyAlgorithm = decode((byte) data[25], (byte) data[4], (byte) data[20]).intern();
            Key secretKey;
            try {
                secretKey = (Key) u2bf$u2c7.י("\u02bf")
                        .getMethod("\u02ca", char[].class, byte[].class, int.class, String.class, int.class)
                        .invoke(null, keyMaterial, salt, iterations, keyAlgorithm, 128);
            } catch (Throwable e) {
                throw e.getCause();
            }

            byte cipherOffset = (byte) data[4];
            Cipher cipher = Cipher.getInstance(decode(cipherOffset, cipherOffset, cipherOffset).intern());

            IvParameterSpec ivSpec = new IvParameterSpec(model.getIv());
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] value = cipher.doFinal(model.getValue());

            return fromBytes(value);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private char[] keyMaterial() {
        // The parts are joined without separators. If any of them changes, such as the device id,
        // the key material changes and values encrypted earlier no longer decrypt to their
        // original text.
        final String key = config.getAppIdentifier() + config.getAppPlatform() + config.getDeviceName() + DeviceId.getDeviceId(context);
        return key.toCharArray();
    }

    private static byte[] toBytes(String value) throws GeneralSecurityException {
        try {
            // Uses the same decode arguments as fromBytes, so both directions use one charset. An
            // unsupported charset becomes a GeneralSecurityException, which the typed decrypt
            // methods turn into their default.
            return value.getBytes(decode((byte) (data[24] - 1), (byte) data[25], (byte) data[9]).intern());
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static String fromBytes(byte[] value) throws GeneralSecurityException {
        try {
            return new String(value, decode((byte) (data[24] - 1), (byte) data[25], (byte) data[9]).intern());
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    // Rebuilds an obfuscated string from the lookup table
    private static String decode(short indexFactor, int startValue, int lengthOffset) {
        // The first code is 20*startValue+65, and each next one adds table[index]-1, with index
        // starting at 10-2*indexFactor and rising by one. The result has 20-lengthOffset
        // characters; for example, startValue 1 gives 85 as the first code.
        int index = 10 - 2 * indexFactor;
        int current = startValue * 20;
        current += 65;
        byte[] table = data;
        int length = 20 - lengthOffset;
        int position = 0;
        byte[] result = new byte[length];
        while (true) {
            result[position] = (byte) current;
            if (++position == length) {
                // This String constructor sets each char's high byte to 0, so each byte b becomes
                // the char b & 0xff.
                return new String(result, 0);
            }
            byte delta = table[index];
            index++;
            current = current + delta - 1;
        }
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception, checked or not, is thrown
        // unchanged and callers see its real type.
        throw (T) thrown;
    }
}
