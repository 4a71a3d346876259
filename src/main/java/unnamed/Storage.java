package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Safely store a key value pair in SharedPreferences. String or Integer is
 * given back.
 */
public final class Storage {
    private final SharedPreferences preferences;

    /**
     * Constructor
     *
     * @param context            the context used to open the preferences
     * @param sharedPreferencesName The name of the shared preferences to open
     */
    public Storage(final Context context, final String sharedPreferencesName) {
        // Encryption is the default. It requires SecurePreferences.init to have run first, or construction
        // throws IllegalStateException.
        this(context, sharedPreferencesName, true);
    }

    /**
     * Constructor
     *
     * @param context            the context used to open the preferences
     * @param sharedPreferencesName The name of the shared preferences to open
     * @param isEncrypted    If true create encrypted shared preferences
     */
    public Storage(final Context context, final String sharedPreferencesName, final boolean isEncrypted) {
        if (isEncrypted) {
            preferences = SecurePreferences.open(context, sharedPreferencesName);
        } else {
            preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        }
    }

    public final void putString(final String key, final String value) {
        // Each write opens its own editor and commits synchronously, so the value is stored when
        // the call returns; the commit result is ignored.
        preferences.edit().putString(key, value).commit();
    }

    public final void putInt(final String key, final Integer value) {
        // A null value throws NullPointerException when unboxed.
        preferences.edit().putInt(key, value).commit();
    }

    public final void putBoolean(final String key, final boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public final void remove(final String key) {
        preferences.edit().remove(key).commit();
    }

    public final String getString(final String key) {
        return preferences.getString(key, null);
    }

    public final String getString(final String key, final String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public final <T> T getObject(final String key, final Class<T> type) {
        String object = preferences.getString(key, null);
        if (object == null) {
            return null;
        }
        // The stored string must be JSON that Gson can map to type.
        return new Gson().fromJson(object, type);
    }

    public final Integer getInt(final String key, final Integer defaultValue) {
        // A null defaultValue throws NullPointerException when unboxed.
        return preferences.getInt(key, defaultValue);
    }

    public final boolean contains(final String key) {
        // Presence means a readable string. In encrypted storage, an entry that fails to decrypt
        // reads as the null default and counts as absent, unlike SharedPreferences.contains.
        final String value = preferences.getString(key, null);
        return value != null;
    }

    public final boolean getBoolean(final String key) {
        return preferences.getBoolean(key, false);
    }
}
