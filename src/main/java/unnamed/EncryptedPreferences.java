/*
 * Wraps a SharedPreferences so that each value is stored as the JSON of an EncryptedData made by
 * PreferencesCrypto. Each typed getter reads that text, parses it with Gson and asks the crypto
 * object for a value of the requested type. Writes go through EncryptingEditor, which turns each
 * primitive into a string, encrypts it and stores it with putString on the wrapped editor.
 * needsMigration and migrate share a marker key: migrate rewrites every existing entry in
 * encrypted form and sets the marker to true, after which needsMigration reports false. getAll and
 * string sets are not supported.
 */
package unnamed;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.mirovel.mobile.sdk.android.library.model.entity.EncryptedData;

final class EncryptedPreferences implements SharedPreferences {
    /**
     * The wrapped store, which holds only strings for keys written through EncryptingEditor,
     * whatever type the caller used.
     */
    private final SharedPreferences preferences;
    private final PreferencesCrypto crypto;
    /**
     * Converts EncryptedData to and from the JSON text kept under each key.
     */
    private final Gson gson;
    /**
     * Read by decode, and its entries are also passed as arguments to decode, so changing any
     * entry changes every string built from it, including the marker key.
     */
    private static final byte[] data = {119, 40, -128, 8, -19, 0, -9, 84, -66, -8, 12, -17, 1, 84, -67, -10, 11, -13, 84,
            -77, 0, -4, 85, -86, 9, -2, 8, 76, -86, 15, -10, 13, 73, -50, -32, 3, 10, -4, 8, 72, -50, -17, -14, 2, 70,
            -19, 0, -9, 84, -66, -8, 12, -17, 1, 84, -67, -10, 11, -13, 84, -77, 0, -4, 85, -86, 9, -2, 8, 76, -86, 15,
            -10, 13, 73, -44, -19, -14, -2, 70, -9, 33, -20, 8, -16, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13,
            46, -34, -2, 8, 33, -40, 12, -14, -6, 10, -3, 16, 2};
    /**
     * Read only by decodeEditorString, which builds the putStringSet error message.
     */
    private static final byte[] editorData = {113, -118, -121, -54, 19, 0, 9, -84, 66, 8, -12, 17, -1, -84, 67, 10, -11,
            13, -84, 77, 0, 4, -85, 86, -9, 2, -8, -76, 86, -15, 10, -13, -73, 50, 32, -3, -10, 4, -8, -72, 50, 17, 14,
            -2, -70};

    public EncryptedPreferences(SharedPreferences preferences, PreferencesCrypto crypto) {
        this.preferences = preferences;
        this.crypto = crypto;
        this.gson = new Gson();
    }

    @Override
    public final Map<String, ?> getAll() {
        // Callers must read keys one at a time, because whole-map access is refused.
        throw new UnsupportedOperationException(decode((byte) (data[3] - 1), (byte) -data[98], (byte) data[5]).intern());
    }

    @Nullable
    @Override
    public final String getString(String key, String defValue) {
        // Every type is read with getString because the editor stores all values as strings, and a
        // missing key returns the default without calling crypto.
        String value = preferences.getString(key, null);
        if (value == null) {
            return defValue;
        }

        // The stored text must be JSON for EncryptedData, and defValue is passed on so
        // PreferencesCrypto decides what is returned when decryption cannot produce a value.
        EncryptedData encryptedValue = gson.fromJson(value, EncryptedData.class);
        return crypto.decryptString(encryptedValue, defValue);
    }

    @Nullable
    @Override
    public final Set<String> getStringSet(String key, Set<String> defValues) {
        byte start = (byte) data[5];
        throw new UnsupportedOperationException(decode(start, (byte) (start | 0x4b), (byte) data[5]).intern());
    }

    @Override
    public final int getInt(String key, int defValue) {
        // Same pattern as getString, differing only in which crypto method turns the decrypted
        // text into the result type.
        final String value = preferences.getString(key, null);
        if (value == null) {
            return defValue;
        }
        EncryptedData encryptedValue = gson.fromJson(value, EncryptedData.class);
        return crypto.decryptInt(encryptedValue, defValue);
    }

    @Override
    public final long getLong(String key, long defValue) {
        final String value = preferences.getString(key, null);
        if (value == null) {
            return defValue;
        }
        EncryptedData encryptedValue = gson.fromJson(value, EncryptedData.class);
        return crypto.decryptLong(encryptedValue, defValue);
    }

    @Override
    public final float getFloat(String key, float defValue) {
        final String value = preferences.getString(key, null);
        if (value == null) {
            return defValue;
        }
        EncryptedData encryptedValue = gson.fromJson(value, EncryptedData.class);
        return crypto.decryptFloat(encryptedValue, defValue);
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        final String value = preferences.getString(key, null);
        if (value == null) {
            return defValue;
        }
        EncryptedData encryptedValue = gson.fromJson(value, EncryptedData.class);
        return crypto.decryptBoolean(encryptedValue, defValue);
    }

    @Override
    public final boolean contains(String key) {
        // Checks only that the raw key exists, so it is also true for a key that still holds
        // unencrypted data from before migrate.
        return preferences.contains(key);
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Listeners are attached to the wrapped store, so they are notified with the same plain
        // key names used here.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public final boolean needsMigration() {
        // A store without the marker reads as false through getBoolean's default, so a fresh or
        // never-migrated store reports that it needs migration.
        return !getBoolean(decode((byte) data[36], (byte) data[5], (byte) data[12]).intern(), false);
    }

    public final void migrate() {
        // The entries are copied first so that the loop reads a snapshot of the store before any
        // edit. toString turns each value into text, so an int 5 is later encrypted as the text
        // "5".
        Map<String, String> migratedData = new HashMap<>();

        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            migratedData.put(entry.getKey(), entry.getValue().toString());
        }

        // A single editor collects the marker and every copied entry, so one commit writes them
        // together.
        SharedPreferences.Editor editor = new EncryptingEditor();

        editor.putBoolean(decode((byte) data[36], (byte) data[5], (byte) data[12]).intern(), true);

        for (Map.Entry<String, String> entry : migratedData.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }

        editor.commit();
    }

    /**
     * Wraps GeneralSecurityException in RuntimeException so that the editor's put methods, which
     * cannot throw checked exceptions, can call it. The JSON it returns is the form the getters
     * parse.
     */
    private String encrypt(String value) throws RuntimeException {
        try {
            return gson.toJson(crypto.encrypt(value));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final SharedPreferences.Editor edit() {
        // Each call creates a new editor on a new wrapped editor, so pending changes from
        // different calls are not shared.
        return new EncryptingEditor();
    }

    // Rebuilds an obfuscated string from the lookup table
    private static String decode(short lengthOffset, short indexOffset, short startValue) {
        // Produces 42 minus lengthOffset bytes. The first byte is startValue times 21 plus 84, and
        // each later byte is the previous one minus data[index] plus one, with index starting at
        // 79 minus indexOffset. For example, lengthOffset 40 gives two bytes.
        int length = 42 - lengthOffset;
        int current = startValue * 21;
        current += 84;
        int position = -1;
        byte[] table = data;
        int index = 79 - indexOffset;
        byte[] result = new byte[length];
        length--;
        while (true) {
            position++;
            result[position] = (byte) current;
            if (position == length) {
                // With a high byte of 0, each char takes the low eight bits of its byte, giving
                // values from 0 to 255.
                return new String(result, 0);
            }
            // The int may leave byte range, but only its low eight bits are kept when stored.
            current = current - table[index] + 1;
            index++;
        }
    }

    // Rebuilds an obfuscated string from the editor lookup table
    private static String decodeEditorString(short lengthFactor, int startValue, byte indexOffset) {
        // Produces 3 times lengthFactor plus 42 bytes, starting at 2 times startValue plus 84.
        // index begins at indexOffset plus 4 and is advanced before each read, so the first table
        // entry used is indexOffset plus 5, and each later byte is the previous one plus that
        // entry plus one.
        int index = indexOffset;
        byte[] table = editorData;
        int position = 0;
        int length = 3 * lengthFactor;
        length += 42;
        int current = 2 * startValue;
        current += 84;
        index += 4;
        byte[] result = new byte[length];
        length--;
        while (true) {
            result[position] = (byte) current;
            if (position == length) {
                return new String(result, 0);
            }
            index++;
            current = current + table[index] + 1;
            position++;
        }
    }

    /**
     * An inner class, so it shares the outer store, crypto and encrypt method.
     */
    public final class EncryptingEditor implements SharedPreferences.Editor {
        private SharedPreferences.Editor sharedPreferencesEditor;

        public EncryptingEditor() {
            // Obtained once, so every put batches into it until apply or commit.
            this.sharedPreferencesEditor = preferences.edit();
        }

        @Override
        public final EncryptingEditor putBoolean(String key, boolean value) {
            // The value is stored as encrypted JSON text, so reading this key from the wrapped
            // store directly yields that text, not a boolean.
            sharedPreferencesEditor.putString(key, encrypt(Boolean.toString(value)));
            return this;
        }

        @Override
        public final EncryptingEditor putFloat(String key, float value) {
            sharedPreferencesEditor.putString(key, encrypt(Float.toString(value)));
            return this;
        }

        @Override
        public final EncryptingEditor putInt(String key, int value) {
            sharedPreferencesEditor.putString(key, encrypt(Integer.toString(value)));
            return this;
        }

        @Override
        public final EncryptingEditor putLong(String key, long value) {
            sharedPreferencesEditor.putString(key, encrypt(Long.toString(value)));
            return this;
        }

        @Override
        public final EncryptingEditor putString(String key, String value) {
            // A null value removes the key, as SharedPreferences.Editor.putString does.
            sharedPreferencesEditor.putString(key, value == null ? null : encrypt(value));
            return this;
        }

        @Override
        public final void apply() {
            sharedPreferencesEditor.apply();
        }

        @Override
        public final EncryptingEditor clear() {
            // The migration marker is put back, so the next open through SecurePreferences does not encrypt the
            // records stored after this a second time.
            sharedPreferencesEditor.clear();
            // The wrapped editor performs clear before any puts when the changes are written,
            // whatever the call order, so the marker put here survives.
            return putBoolean(decode((byte) data[36], (byte) data[5], (byte) data[12]).intern(), true);
        }

        @Override
        public final boolean commit() {
            return sharedPreferencesEditor.commit();
        }

        @Override
        public final EncryptingEditor remove(String key) {
            // Keys are stored unencrypted, so removal goes straight to the wrapped editor.
            sharedPreferencesEditor.remove(key);
            return this;
        }

        @Override
        public final EncryptingEditor putStringSet(String key, Set<String> values) {
            byte start = (byte) editorData[5];
            // String sets cannot be written. The message is built from editorData.
            throw new UnsupportedOperationException(decodeEditorString(start, (byte) start, (byte) editorData[12]).intern());
        }
    }
}
