package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PayloadCipher {
    /**
     * Encrypts the text with the given key and packages the encrypted data
     * together with the initialisation vector chosen by the cipher.
     */
    public static EncryptedPayload encrypt(String text, SecretKeySpec key) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(decode((byte) (data[16] - 1), (byte) (data[16] - 1), (byte) (data[16] - 1)));
        // Without an explicit IV the cipher picks one. It is read back below and packaged, because
        // decrypt must be given the same IV.
        c.init(Cipher.ENCRYPT_MODE, key);

        byte[] initializationVector = c.getIV();
        // getBytes here and new String in decrypt both use the platform default charset, so both
        // sides must share it.
        byte[] encryptedData = c.doFinal(text.getBytes());

        return EncryptedPayload.of(encryptedData, initializationVector);
    }

    /**
     * Decrypts the data from the package of an initialisation vector and the encrypted data
     *
     * @param encryptedDataPackage the initialisation vector and the encrypted data
     * @return the decrypted string
     */
    public static String decrypt(final EncryptedPayload encryptedDataPackage, SecretKeySpec key) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(decode((byte) (data[16] - 1), (byte) (data[16] - 1), (byte) (data[16] - 1)));
        IvParameterSpec ivSpec = new IvParameterSpec(encryptedDataPackage.getIv());
        c.init(Cipher.DECRYPT_MODE, key, ivSpec);
        return new String(c.doFinal(encryptedDataPackage.getData()));
    }

    private static final byte[] data = {
            123, -21, -90, 18, 5, 15, -35, 25,
            -3, 11, -29, 32, 34, -30, 18, 4,
            1, 6, 6, -6
    };

    // Rebuilds an obfuscated string from the data table
    private static String decode(short first, byte length, short offset) {
        // Output size is 17 - 2 * length, e.g. length 0 gives 17 bytes. Each later byte adds
        // data[position] - 1 to the previous one.
        byte[] bytes = new byte[17 - 2 * length];
        int i = 0;
        int value = (2 * first) + 65;
        int position = 4 - 2 * offset;
        while (true) {
            bytes[i] = (byte) value;
            if (i == bytes.length - 1) {
                return new String(bytes, 0);
            }
            i++;
            value = (value + data[position]) - 1;
            position++;
        }
    }
}
