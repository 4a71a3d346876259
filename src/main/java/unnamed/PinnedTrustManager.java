/*
 * Every X509 check is passed to one trust manager built from the given key store with the
 * platform's default trust algorithm. Client checks, server checks and the accepted-issuer list
 * all come from that single delegate, so only chains that store's certificates verify are
 * accepted.
 */
package unnamed;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts exactly the certificate chains that the certificates of the pinned key store verify.
 */
final class PinnedTrustManager implements X509TrustManager {
    private final X509TrustManager pinned;

    PinnedTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // Only the factory's first trust manager is used, and it is cast directly; if that entry
        // is not an X509TrustManager, this throws ClassCastException.
        pinned = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        pinned.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        pinned.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return pinned.getAcceptedIssuers();
    }
}
