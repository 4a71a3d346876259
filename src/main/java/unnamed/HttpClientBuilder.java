/*
 * Wraps an OkHttpClient and configures timeouts, the cookie handler, interceptors and TLS through
 * chained calls, then hands the client to Retrofit as an OkClient. pinCertificate hashes a
 * keystore stored as a raw resource and compares the hex digest with an expected hash. Only on a
 * match does it load that keystore and install a socket factory whose trust checks go through
 * PinnedTrustManager. Every call changes the same client, so toClient belongs after all settings.
 */
package unnamed;

import android.content.res.Resources;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

import retrofit.client.OkClient;

public final class HttpClientBuilder {

    /**
     * The single client that every builder method changes.
     */
    private OkHttpClient client;

    private static final byte[] data = {
            73, 95, 49, 110, 21, -2, -68, 68,
            3, 14, 3, -10, -2, 4, -5, -1,
            20, -14, -68, 81, -6, 6, 1, -4,
            6, -6, -70, 76, -5, 21, -88, 84,
            2, -4, 4, -12, -68, 88, -21, 19,
            -82, 85, -18, 13, 4, -10, 14, -12,
            0, -53, 10, 9, -7, 8,
    };

    public HttpClientBuilder() {
        client = new OkHttpClient();
    }

    public final HttpClientBuilder connectTimeout(int timeoutMillis) {
        // Values are in milliseconds, as HttpClient passes them.
        client.setConnectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        return this;
    }

    public final HttpClientBuilder readTimeout(int timeoutMillis) {
        client.setReadTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        return this;
    }

    public final HttpClientBuilder cookieHandler(CookieHandler cookieHandler) {
        client.setCookieHandler(cookieHandler);
        return this;
    }

    public final HttpClientBuilder pinCertificate(Resources resources, int certificatePinningKeyStoreRaw, String keyStoreHash)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        InputStream certificateInputStream = resources.openRawResource(certificatePinningKeyStoreRaw);
        String fingerprint = CryptoUtils.digestHex(certificateInputStream);
        // Rewinds the stream so that installKeyStore loads the same bytes that were hashed.
        certificateInputStream.reset();

        // The comparison ignores case, so "AB12" matches "ab12". A null or empty digest is always
        // refused, as is a null expected hash.
        if (fingerprint == null || fingerprint.equals("") || !fingerprint.equalsIgnoreCase(keyStoreHash)) {
            throw new SecurityException(decode((byte) data[22], (byte) data[22], 24));
        }

        installKeyStore(certificateInputStream);

        return this;
    }

    public final HttpClientBuilder addInterceptor(Interceptor interceptor) {
        // Interceptors run in the order they are added here.
        client.interceptors().add(interceptor);
        return this;
    }

    public final OkClient toClient() {
        return new OkClient(client);
    }


    /**
     * Loads the keystore with an empty password and uses it for the key managers. It is also
     * passed to PinnedTrustManager as the only trust manager.
     */
    private HttpClientBuilder installKeyStore(InputStream keyStoreStream) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
        // The keystore type comes from decode, and the keystore is loaded with the empty password.
        KeyStore keyStore = KeyStore.getInstance(decode((byte) data[48], (byte) data[48], (byte) data[22]));
        keyStore.load(keyStoreStream, emptyPassword);

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        TrustManager[] trustManagers = new TrustManager[]{new PinnedTrustManager(keyStore)};
        // The same keystore provides the client key managers and the pinned trust.
        keyManagerFactory.init(keyStore, emptyPassword);

        SSLContext sslContext = SSLContext.getInstance(decode((byte) data[22],(byte) data[48],(byte) data[48]));
        // The protocol name comes from decode. A null SecureRandom makes the context use its
        // default randomness source.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);

        // The strict verifier refuses hosts whose name does not match the server certificate.
        client.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        client.setSslSocketFactory(sslContext.getSocketFactory());

        return this;
    }

    // Rebuilds an obfuscated string from the data table
    private static String decode(byte first, byte length, int offset) {
        // Produces 3 plus 44 times length bytes. The first byte is 18 times first plus 66.
        // position starts at 51 minus twice offset and is advanced before each read, and each
        // later byte adds that entry minus one.
        byte[] bytes = new byte[3 + (44 * length)];
        int value = (18 * first) + 66;
        int position = (51 - 2 * offset);
        int index = 0;
        while (true) {
            bytes[index] = (byte) value;
            if (index == bytes.length - 1) {
                return new String(bytes, 0);
            }
            index++;
            position++;
            value = (value + data[position]) - 1;
        }
    }

    /**
     * A zero-length password, shared by the keystore load and the key manager setup.
     */
    private static final char[] emptyPassword = new char[0];
}
