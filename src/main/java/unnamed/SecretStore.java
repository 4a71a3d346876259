package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps one secret string in SecretKeyStore under a fixed alias. Every access is guarded by a key stored in
 * shared preferences.
 */
public final class SecretStore {

    private SecretKeyStore store = null;
    private Context context = null;

    private static final byte[] data = {
            94, -79, -32, 111, 9, -3, -23, -2,
            4, -16, -10, 33, -23, -20, -5, 6,
            -10, 2, -17, 12, -27, -6, -22, 8,
            1, -7, 21, -31, -25, 8, -6, -17,
            8, -19, 6, 15, -32, -1, 1, -14
    };

    public SecretStore(Context context) {
        store = new SecretKeyStore(context);
        this.context = context;
    }

    /**
     * A missing entry gives an empty string, not null and not an exception.
     */
    public final String readSecret(char[] pinCode) throws GeneralSecurityException {
        SecretKey keyHolder = store.getKey(decode((byte) data[4], (byte) (data[24] - 1), (byte) data[24]),
                getSecretKeySpec(context));
        if (keyHolder == null) {
            return "";
        }

        return CryptoUtils.toHex(CryptoUtils.decrypt(CryptoUtils.deriveKey(pinCode, context), keyHolder.getEncoded()));
    }

    public final void writeSecret(char[] pinCode, String plainText) throws GeneralSecurityException {
        // The result is carried as the raw bytes of a SecretKeySpec so SecretKeyStore can store it as a key
        // entry. readSecret gets those bytes back with getEncoded.
        byte[] encyptedBody = CryptoUtils.encrypt(CryptoUtils.deriveKey(pinCode, context), CryptoUtils.fromHex(plainText));
        SecretKeySpec txtKey = new SecretKeySpec(encyptedBody, decode((byte) (data[24] - 1), (byte) -data[10], (byte) data[11]));
        store.setKey(decode((byte) data[4], (byte) (data[24] - 1), (byte) data[24]), txtKey, getSecretKeySpec(context));
    }

    public final void remove() throws KeyStoreException {
        store.deleteKey(decode((byte) data[4], (byte) (data[24] - 1), (byte) data[24]), getSecretKeySpec(context));
    }

    /**
     * Any exception from the lookup propagates instead of yielding false.
     */
    public final boolean exists() throws Exception {
        if (store.getKey(decode((byte) data[4], (byte) (data[24] - 1), (byte) data[24]),
                getSecretKeySpec(context)) != null) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("CommitPrefEdits")
    private static SecretKeySpec getSecretKeySpec(Context context) {
        final SharedPreferences preferences = SecurePreferences.open(context, decode((byte) (data[19] + 1), (byte) -data[28], (byte) (data[24] - 1)));
        String tokenBase64 = preferences.getString(decode((byte) data[15], (byte) data[23], (byte) data[35]), null);
        final byte[] token;

        // When no token is stored yet, one is made with CryptoUtils.randomBytes(20) and saved. commit writes
        // synchronously, so later calls reuse the same token. If the preference is cleared, a new
        // token replaces it and existing entries no longer open with it.
        if (tokenBase64 != null) {
            token = Base64.decode(tokenBase64, Base64.DEFAULT);
        } else {
            token = CryptoUtils.randomBytes(20);
            SharedPreferences.Editor editor;
            (editor = preferences.edit()).putString(decode((byte) data[15], (byte) data[23], (byte) data[35]),
                    new String(Base64.encode(token, Base64.DEFAULT)));
            editor.commit();
        }
        return new SecretKeySpec(token, decode((byte) (data[24] - 1), (byte) -data[10], (byte) data[11]));
    }

    // Rebuilds an obfuscated string from the data table
    private static String decode(byte length, byte offset, byte first) {
        // Output size is length + 3, e.g. length 0 gives 3 bytes. The first byte is 115 - first,
        // and each later byte subtracts data[pos] + 5.
        int pos = 28 - offset;
        int value = 115 - first;

        byte[] bytes = new byte[length + 3];
        int i = -1;
        for (; ; ) {
            pos += 1;
            i += 1;
            bytes[i] = (byte) value;
            if (i == bytes.length - 1) {
                return new String(bytes, 0);
            }
            value = value - data[pos] - 5;
        }
    }
}
