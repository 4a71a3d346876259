/*
 * Hands out SharedPreferences wrapped in EncryptedPreferences, all built with the one
 * PreferencesCrypto held in a static field. init builds that helper from the client config and
 * context. open checks that it is set, opens the named private preferences file, migrates it when
 * needed and returns it. A later init replaces the helper only for wrappers opened afterwards;
 * wrappers already returned keep the helper they were given.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

/**
 * init must run before open; it sets the single crypto helper shared by every file opened
 * afterwards.
 */
public final class SecurePreferences {
    private static PreferencesCrypto cryptoHelper;
    private static final byte[] data = {(byte) 49, (byte) -84, (byte) 36, (byte) 16, (byte) -33, (byte) 4, (byte) -6, (byte) 14, (byte) 6, (byte) 0, (byte) -12, (byte) 83, (byte) -86, (byte) 23, (byte) -17, (byte) 84, (byte) -77, (byte) 0, (byte) -4, (byte) 85, (byte) -72, (byte) -4, (byte) 6, (byte) -10, (byte) 12, (byte) 9, (byte) -10, (byte) 4, (byte) -16, (byte) 22, (byte) 2, (byte) 69, (byte) -86, (byte) 15, (byte) -10, (byte) 13, (byte) 73, (byte) -72, (byte) -4, (byte) 6, (byte) -10, (byte) 77, (byte) 0, (byte) 10, (byte) -76, (byte) 9, (byte) -14, (byte) 13, (byte) -6, (byte) 12};

    public static void init(MirovelClientConfigModel configModel, Context context) {
        cryptoHelper = new PreferencesCrypto(configModel, context);
    }

    public static EncryptedPreferences open(Context context, String sharedPreferencesName) {
        // Opening before init throws IllegalStateException.
        if (cryptoHelper == null) {
            byte offset = (byte) data[9];
            throw new IllegalStateException(decode(offset, offset, offset).intern());
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        EncryptedPreferences encryptedPreferences = new EncryptedPreferences(sharedPreferences, cryptoHelper);
        // Runs on every open. A file without the marker is rewritten into encrypted records before
        // it is returned.
        if (encryptedPreferences.needsMigration()) {
            encryptedPreferences.migrate();
        }

        return encryptedPreferences;
    }

    // Rebuilds an obfuscated string from the lookup table
    private static String decode(int lengthFactor, byte indexOffset, short startValue) {
        // Each argument is scaled before use: the first byte is 3 * startValue + 80, table reads
        // begin at index 2 * indexOffset + 4, and the output holds 3 * lengthFactor + 47 bytes, so
        // lengthFactor 1 gives 50 bytes.
        int current = 3 * startValue;
        current += 80;
        int index = 2 * indexOffset;
        index += 4;
        int length = 3 * lengthFactor;
        length += 47;
        byte[] table = data;
        int position = 0;
        byte[] result = new byte[length];
        // length now holds the last index, so the loop writes the final byte and stops after
        // reading one table entry fewer than the output size.
        length--;
        while (true) {
            result[position] = (byte) current;
            if (position == length) {
                // String(byte[], int) with a high byte of 0 turns each byte b into the char b &
                // 0xFF.
                return new String(result, 0);
            }
            position++;
            byte delta = table[index];
            index++;
            // Each next byte is the previous value minus the current table entry plus one; only
            // the low 8 bits are kept when it is stored.
            current = current - delta + 1;
        }
    }
}
