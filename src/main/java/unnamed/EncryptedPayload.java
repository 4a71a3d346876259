/*
 * Pairs ciphertext bytes with an IV. The IV is exchanged as Base64 without line breaks, so
 * getIvHeader() output can be passed back into of(byte[], String).
 */
package unnamed;

import android.util.Base64;

/**
 * Encrypted payload: the data and the initialisation vector, which travels as header text.
 */
public final class EncryptedPayload {
    private final byte[] data;
    private final byte[] iv;

    /**
     * Both arrays are kept and returned as passed, not copied.
     */
    private EncryptedPayload(byte[] data, byte[] iv) {
        this.data = data;
        this.iv = iv;
    }

    public static EncryptedPayload of(byte[] data, byte[] iv) {
        return new EncryptedPayload(data, iv);
    }

    public static EncryptedPayload of(byte[] data, String ivHeader) {
        return new EncryptedPayload(data, Base64.decode(ivHeader, Base64.NO_WRAP));
    }

    public String getIvHeader() {
        return Base64.encodeToString(iv, Base64.NO_WRAP);
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getIv() {
        return iv;
    }
}
