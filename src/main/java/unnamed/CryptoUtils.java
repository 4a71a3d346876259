package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtils {
    private static final String TAG = CryptoUtils.class.getName();
    private static final byte[] ENCODED = {117, -98, 69, 79, -16, 13, 10, -12, 0, 20, -1, -7, 13, 7, -36, 20, 17, 2, -9, 7,
            -5, 14, 1, -12, -23, 13, 6, 16, -34, 22, 1, 3, -18, 33, 3, 3, -13, 5, 2, 7, 7, -5, 19, 20, 2, -81, 82, -6,
            12, -15, 20, -12, -67, 85, 4, -3, 2, -2, -1, -2, 1, -66, 69, 0, 15, 2, 3, 7, -82, 68, 5, -67, 71, 10, 5, 6,
            7, -86, 6, 16, -14, -9, -5, -18, 7, 5, 3};
    private static int offset = 72;

    static {
        // Registers the security provider if it is not installed yet.
        if (Security.getProvider(decode((byte) ENCODED[22], (byte) (ENCODED[33] - 1), (byte) ENCODED[22])) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static String toHex(byte[] bytes) {
        char[] digits = new char[] {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        char[] c = new char[(bytes.length << 1)];

        int i = 0;
        while (true) {
            if (i >= bytes.length) {
                return new String(c);
            }

            int temp = 0xFF & bytes[i];
            c[(i << 1)] = digits[(temp >>> 4)];
            c[((i << 1) + 1)] = digits[(temp & 0xF)];
            ++i;
        }
    }

    public static byte[] fromHex(String input) {
        int i = input.length();
        byte[] bytes = new byte[i / 2];

        for (int index = 0; index < i; index += 2) {
            bytes[index / 2] = (byte) (
                    (Character.digit(input.charAt(index), 16) << 4) + Character.digit(input.charAt(index + 1), 16));
        }

        return bytes;
    }

    public static byte[] encrypt(String hexKey, byte[] data) throws GeneralSecurityException {
        try {
            SecretKeySpec key = keySpec(hexKey);
            Cipher cipher = cipher();
            byte[] iv = new byte[cipher.getBlockSize()];

            Object randomSource;
            try {
                randomSource = con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            SecureRandom random;
            try {
                random = (SecureRandom) con$u6e5.ᵔ("\u02c8").getMethod("\u02cb", null).invoke(randomSource, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // A random IV for each message, sent ahead of the ciphertext; decrypt reads it from there.
            random.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec, random);

            byte[] sealed = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, result, iv.length, sealed.length);
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static byte[] decrypt(String hexKey, byte[] data) throws GeneralSecurityException {
        try {
            SecretKeySpec key = keySpec(hexKey);
            Cipher cipher = cipher();
            byte[] iv = Arrays.copyOf(data, cipher.getBlockSize());
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Object randomSource;
            try {
                randomSource = con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            SecureRandom random;
            try {
                random = (SecureRandom) con$u6e5.ᵔ("\u02c8").getMethod("\u02cb", null).invoke(randomSource, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec, random);
            return cipher.doFinal(data, iv.length, data.length - iv.length);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static SecretKeySpec keySpec(String string) {
        if (string != null && !string.isEmpty()) {
            return new SecretKeySpec(fromHex(string), decode((byte) ENCODED[31], (short) 50, (byte) ENCODED[17]));
        } else {
            throw new IllegalArgumentException(decode((byte) 39, (short) 35, (byte) -ENCODED[14]));
        }
    }

    private static Cipher cipher() throws GeneralSecurityException {
        return Cipher.getInstance(decode((byte) 55, (short) 50, (byte) ENCODED[27]),
                decode((byte) ENCODED[22], (byte) (ENCODED[33] - 1), (byte) ENCODED[22]));
    }

    public static String digestHex(InputStream stream) {
        try {
            byte lengthSeed = (byte) ENCODED[8];
            MessageDigest messageDigest = MessageDigest.getInstance(
                    decode(lengthSeed, (byte) (lengthSeed | 0x20), (byte) ENCODED[26]));
            byte[] buffer = new byte[1024];

            int read;
            while((read = stream.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, read);
            }

            return toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    public static String digestHex(byte[] input) {
        byte lengthSeed = (byte) ENCODED[8];
        return digest(input, decode(lengthSeed, (byte) (lengthSeed | 0x20), (byte) ENCODED[26]));
    }

    private static String digest(byte[] input, String algorithm) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(input);
            byte[] digestedInput = messageDigest.digest();

            StringBuilder sb = new StringBuilder();

            for(int i = 0; i < digestedInput.length; ++i) {
                byte digestedByte = digestedInput[i];
                String digestedByteStr = Integer.toHexString(0xFF & digestedByte);

                while(digestedByteStr.length() < 2) {
                    digestedByteStr = decode((byte) ENCODED[8], (byte) -ENCODED[52], (byte) ENCODED[8]) + digestedByteStr;
                }

                sb.append(digestedByteStr);
            }

            wipeBytes(digestedInput);
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());

            return "";
        }
    }

    // Derives a key from the given characters with PBKDF2, salted with them and a stored random salt,
    // creating the salt on first use.
    public static String deriveKey(char[] pin, Context context) {
        try {
            SharedPreferences prefs = SecurePreferences.open(context,
                    decode((byte) (offset + 2), (byte) ENCODED[8], (byte) ENCODED[64]));

            String key;
            if ((key = prefs.getString(decode((byte) (offset + 5), (byte) ENCODED[8], (byte) ENCODED[31]), null)) == null) {
                Object randomSource;
                try {
                    randomSource = con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                byte[] saltedRandom;
                try {
                    Object[] args = {20};
                    saltedRandom = (byte[]) con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", int.class).invoke(randomSource, args);
                } catch (Throwable e) {
                    throw e.getCause();
                }

                key = new String(Base64.encode(saltedRandom, Base64.NO_WRAP),
                        Charset.forName(decode((byte) 59, (short) 30, (byte) ENCODED[54])));

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(decode((byte) (offset + 5), (byte) ENCODED[8], (byte) ENCODED[31]), key);
                editor.commit();
                wipeBytes(saltedRandom);
            }

            char[] chars = key.toCharArray();
            byte[] saltMixedInput = new byte[pin.length + chars.length];

            for (int index = 0; index < pin.length; ++index) {
                saltMixedInput[index] = (byte) pin[index];
            }
            for (int byteIndex = 0; byteIndex < chars.length; ++byteIndex) {
                saltMixedInput[byteIndex + pin.length] = (byte) chars[byteIndex];
            }

            String result = toHex(u2bf.ˊ(pin, saltMixedInput, 10000,
                    decode((byte) ENCODED[31], (short) 50, (byte) ENCODED[17]), 256).getEncoded());
            wipeBytes(saltMixedInput);
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void wipeBytes(byte[] bytes) {
        Arrays.fill(bytes, (byte)0);
    }

    public static void wipe(char[] chars) {
        Arrays.fill(chars, '\u0000');
    }

    public static byte[] randomBytes(int count) {
        try {
            Object randomSource;
            try {
                randomSource = con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                Object[] args = {count};
                return (byte[]) con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", int.class).invoke(randomSource, args);
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decode(byte indexSeed, short valueSeed, int length) {
        byte[] data = ENCODED;
        int index = 80 - indexSeed;
        length++;
        int value = 115 - valueSeed;
        int position = 0;
        byte[] result = new byte[length];
        while (true) {
            result[position++] = (byte) value;
            index++;
            if (position == length) {
                return new String(result, 0).intern();
            }
            value = value + data[index] - 2;
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
