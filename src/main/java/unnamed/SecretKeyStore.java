/*
 * Saves, reads and deletes secret keys by alias in one BKS key store file. Every call loads the
 * whole store from disk and works on it in memory; setKey and deleteKey then rewrite the whole
 * file. The password is the hex text of the protection key's bytes. Every call must therefore pass
 * the protection key that last wrote the file.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Key store (BKS, which holds raw secret keys) for secrets, kept as a file in the app's files folder. The protection key guards both
 * the file and each entry.
 */
final class SecretKeyStore {
    private static final Provider PROVIDER = new BouncyCastleProvider();
    private final File file;

    SecretKeyStore(Context context) {
        file = new File(context.getFilesDir(), "secrets.keystore");
    }

    SecretKey getKey(String alias, SecretKeySpec protection) throws KeyStoreException {
        try {
            // KeyStore.getKey returns null for an alias that is not present, and the cast passes
            // that null through to the caller.
            return (SecretKey) load(protection).getKey(alias, password(protection));
        } catch (KeyStoreException e) {
            throw e;
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
    }

    void setKey(String alias, SecretKey key, SecretKeySpec protection) throws KeyStoreException {
        KeyStore keyStore = load(protection);
        keyStore.setKeyEntry(alias, key, password(protection), null);
        save(keyStore, protection);
    }

    void deleteKey(String alias, SecretKeySpec protection) throws KeyStoreException {
        KeyStore keyStore = load(protection);
        keyStore.deleteEntry(alias);
        save(keyStore, protection);
    }

    private KeyStore load(SecretKeySpec protection) throws KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance("BKS", PROVIDER);
        // When no file exists yet, a null stream makes KeyStore.load create an empty store, so the
        // first setKey needs no setup.
        try (InputStream in = file.exists() ? new FileInputStream(file) : null) {
            keyStore.load(in, password(protection));
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
        return keyStore;
    }

    private void save(KeyStore keyStore, SecretKeySpec protection) throws KeyStoreException {
        // Overwrites the whole file with the store's current contents, including entries loaded
        // from disk before the change.
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password(protection));
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
    }

    private static char[] password(SecretKeySpec protection) {
        // The password is the protection key's bytes in hex; for example, bytes 0x0A, 0xFF give
        // the four characters 0AFF.
        return CryptoUtils.toHex(protection.getEncoded()).toCharArray();
    }
}
