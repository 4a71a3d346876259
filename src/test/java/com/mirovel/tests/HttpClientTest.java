/*
 * Checks that the library's HTTP client follows its configuration: cookie storage, request
 * timeout, key store hash, a pinned server certificate, the user agent and three debug settings.
 * Each test changes the config inherited from LibraryTest and then calls start(), which drops the
 * process-wide client and initialises the library again, so a change only counts after the next
 * start(). Requests go through the token manager, and their outcome is the string handlers.await()
 * returns.
 */
package com.mirovel.tests;

import android.os.Build;

import com.mirovel.example.AppConfig;
import com.mirovel.mobile.sdk.android.library.interceptor.u2ca;
import com.mirovel.mobile.sdk.android.library.interceptor.u2cb;
import com.mirovel.mobile.sdk.android.library.model.MirovelSdk;
import com.mirovel.stubs.SignInServer;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.math.BigInteger;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.x509.X509V3CertificateGenerator;

import unnamed.u2c9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HttpClientTest extends LibraryTest {

    /**
     * Offers the default cookie handler a Set-Cookie header for the base URL and reports whether
     * its store then holds any cookie. The cast needs the process-wide default handler to be a
     * CookieManager; with no default set, the put call fails on null.
     */
    private boolean keepsCookie() throws Exception {
        Map<String, List<String>> headers = Collections.singletonMap("Set-Cookie", Collections.singletonList("session=1"));
        CookieManager cookies = (CookieManager) CookieHandler.getDefault();
        cookies.put(new URI(config.getBaseUrl()), headers);
        return !cookies.getCookieStore().getCookies().isEmpty();
    }

    @Test
    public void cookiesTimeoutAndKeyStoreHashFollowTheConfig() throws Exception {
        start();
        assertTrue(keepsCookie());
        // With storeCookies off the same put must leave the store empty; start() runs again so the
        // client is rebuilt with both new settings.
        config.storeCookies = false;
        config.timeout = 200;
        start();
        assertFalse(keepsCookie());
        // From here the inherited server reads each request and never answers, so the call can
        // only end through the client's timeout.
        server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
            }
        });
        long begin = System.currentTimeMillis();
        MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestError", handlers.await());
        // The failure must arrive within 5000 ms of the request, which ties the error to the
        // configured timeout of 200 rather than to a long wait.
        assertTrue(System.currentTimeMillis() - begin < 5000);

        // A key store hash that does not match must make start() throw SecurityException; if
        // start() returns, fail() throws an AssertionError, which the SecurityException clause
        // does not catch.
        config.keyStoreHash = "00";
        try {
            start();
            fail();
        } catch (SecurityException expected) {
        }
    }

    /**
     * Builds a self-signed certificate for the given key pair: issuer and subject are both
     * CN=localhost, and it is signed with the pair's own private key.
     */
    private static X509Certificate certificate(KeyPair keys) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=localhost");
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        // Valid from one day before now to one day after (86400000 ms is 24 hours), so the
        // certificate is current while the test runs.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(keys.getPrivate());
    }

    @Test
    public void onlyAServerWhoseCertificateIsPinnedIsReached() throws Exception {
        // A second server, separate from the inherited one, so it is shut down here; the inherited
        // @After only stops server.
        SignInServer tlsServer = new SignInServer(AppConfig.APP, "read");
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate pinned = certificate(keys);
        // Same name and validity as pinned but a different key pair, so only the key tells the two
        // certificates apart.
        X509Certificate stranger = certificate(KeyPairGenerator.getInstance("RSA").generateKeyPair());
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(null, null);
        // The key password is a one-character array holding the char 0; keyManagers.init below
        // gets the same contents, or the key could not be read.
        serverKeys.setKeyEntry("server", keys.getPrivate(), new char[1], new Certificate[]{pinned});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverKeys, new char[1]);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Server side only: the key managers present the pinned certificate, and no trust managers
        // are given.
        tls.init(keyManagers.getKeyManagers(), null, null);
        tlsServer.server.useHttps(tls.getSocketFactory(), false);
        // The host is switched to localhost so it matches the CN both certificates carry, and the
        // two runs differ only in the certificate the client is given.
        String url = tlsServer.start().replace("127.0.0.1", "localhost");
        // Given the stranger's certificate, the client must refuse the server's and report
        // requestError.
        config = new AppConfig(url, stranger);
        start();
        MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestError", handlers.await());
        // Given the certificate the server actually presents, the same request now succeeds.
        config = new AppConfig(url, pinned);
        start();
        MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestSuccess", handlers.await());
        tlsServer.server.shutdown();
    }

    @Test
    public void userAgentReachesTheServer() throws Exception {
        start();
        MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        handlers.await();
        // Inspects the first request the inherited server recorded.
        RecordedRequest request = server.server.takeRequest();
        boolean found = false;
        // Scans every header rather than one named header; found is OR-ed, so a single header
        // holding the Android release, the manufacturer and the configured app version together is
        // enough.
        for (String name : request.getHeaders().names()) {
            String value = request.getHeader(name);
            found |= value.contains(Build.VERSION.RELEASE) && value.contains(Build.MANUFACTURER) && value.contains(config.getAppVersion());
        }
        assertTrue(found);
    }

    @Test
    public void debugSettingsLogAndReplaceRequests() throws Exception {
        // Switched on here and switched off again in the finally block, whether or not the
        // assertions pass.
        u2c9.ˊ().setLogging(true);
        u2c9.ˊ().setReflectiveInterceptor(true);
        u2c9.ˊ().setReplaceRequests(true);
        // The request the client should send in place of its own: the same base URL with path
        // /oauth/replaced.
        u2cb.setRequest(new Request.Builder().url(config.getBaseUrl() + "/oauth/replaced").build());
        try {
            start();
            MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
            // The request built above has no Authorization header; for such a request to an
            // /oauth/ path other than register, session or the key set, SignInServer answers 401
            // invalid_client, which the handlers report as requestErrorInvalidApplication.
            assertEquals("requestErrorInvalidApplication", handlers.await());
            assertEquals("/oauth/replaced", server.server.takeRequest().getPath());
            // With logging on, at least one line must have been written under the tag that is the
            // class name of u2ca.
            assertFalse(ShadowLog.getLogsForTag(u2ca.class.getName()).isEmpty());
        } finally {
            u2c9.ˊ().setLogging(false);
            u2c9.ˊ().setReflectiveInterceptor(false);
            u2c9.ˊ().setReplaceRequests(false);
        }
    }
}
