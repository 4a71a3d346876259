/*
 * Tests the client token flow against a stub sign-in server, using start, config, server and
 * handlers from LibraryTest. The tests cover registration followed by a client token, the handler
 * method each error reaches, the client config with its PIN policy, and revocation. Each
 * handlers.await result is compared with the name of the handler method expected for that step.
 */
package com.mirovel.tests;

import com.mirovel.example.AppConfig;
import com.mirovel.mobile.sdk.android.library.model.ClientConfigFetcher;
import com.mirovel.mobile.sdk.android.library.model.TokenManager;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.MirovelSdk;
import com.mirovel.stubs.SignInServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClientTokenTest extends LibraryTest {

    @Test
    public void registersThenGetsClientToken() throws Exception {
        start();
        TokenManager tokens = MirovelSdk.getTokenManager();
        tokens.requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestSuccess", handlers.await());
        assertTrue(server.isActive(tokens.getClientToken()));
        assertNotNull(MirovelSdk.getRegistration().getCredentials());
        // The first request the server recorded is the registration, made before the token
        // request.
        assertEquals("/oauth/register", server.server.takeRequest().getPath());
        tokens.requestClientToken(new String[]{"read", "write"}, handlers);
        assertEquals("requestSuccess", handlers.await());
        // The count of 3 is registration plus two token requests, so the second token request, for
        // read and write, does not register again.
        assertEquals(3, server.server.getRequestCount());
    }

    @Test
    public void registrationAndTokenErrorsReachTheirHandlerMethods() throws Exception {
        // Keeps the shared config so the second start returns to the default server after the test
        // has used a server set up for another app.
        AppConfig ownConfig = config;
        SignInServer otherServer = new SignInServer("another.app");
        // The stub built for another app name gives the invalid-application error checked below.
        config = new AppConfig(otherServer.start());
        start();
        MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestErrorInvalidApplication", handlers.await());
        otherServer.server.shutdown();
        config = ownConfig;
        start();
        TokenManager tokens = MirovelSdk.getTokenManager();
        tokens.requestClientToken(new String[]{"admin"}, handlers);
        assertEquals("requestErrorInvalidScope", handlers.await());
        // A real client id with the secret "wrong" must reach the not-authenticated handler.
        tokens.requestTokenWithCode(new com.mirovel.mobile.sdk.android.library.model.entity.StringTriple("authorization_code", "app://in", "code"),
                new ClientCredentials(MirovelSdk.getRegistration().getCredentials().getClientId(), "wrong", false), handlers);
        assertEquals("requestErrorNotAuthenticated", handlers.await());
        // Valid credentials with grant type password in the code request must reach the
        // invalid-grant-type handler.
        tokens.requestTokenWithCode(new com.mirovel.mobile.sdk.android.library.model.entity.StringTriple("password", "app://in", "code"),
                MirovelSdk.getRegistration().getCredentials(), handlers);
        assertEquals("requestErrorInvalidGrantType", handlers.await());

    }

    @Test
    public void clientConfigHoldsTheServersPinPolicy() throws Exception {
        start();
        MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        handlers.await();
        ClientConfigFetcher fetcher = new ClientConfigFetcher(config, MirovelSdk.getRegistration());
        fetcher.fetchClientConfig(handlers);
        assertEquals("clientConfigSuccess", handlers.await());
        assertTrue(fetcher.getConfig().getPinPolicy().getBlackList().contains("1234"));
        assertFalse(fetcher.getConfig().getPinPolicy().isSequencesAllowed());
        // With the server shut down, the second fetch fails and must reach clientConfigError.
        server.server.shutdown();
        fetcher.fetchClientConfig(handlers);
        assertEquals("clientConfigError", handlers.await());
    }

    @Test
    public void revokingDropsLocalAndServerTokens() throws Exception {
        start();
        TokenManager tokens = MirovelSdk.getTokenManager();
        tokens.requestClientToken(new String[]{"read"}, handlers);
        handlers.await();
        // Saved before revoking, because getClientToken returns null afterwards and the server
        // check needs the old token.
        String clientToken = tokens.getClientToken();
        tokens.revokeClientTokens(MirovelSdk.getRegistration().getCredentials(), handlers);
        assertEquals("requestSuccess", handlers.await());
        assertNull(tokens.getClientToken());
        assertFalse(server.isActive(clientToken));
    }
}
