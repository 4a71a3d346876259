/*
 * Runs the token manager against SignInServer: authorization code sign-in with ID token checks,
 * PIN-protected token storage with refresh, and revocation. Each test starts with
 * startRegistered(), whose client token request leaves registered credentials behind; signIn()
 * then needs those credentials, so start, client token, credentials and sign-in must come in that
 * order.
 */
package com.mirovel.tests;

import com.mirovel.mobile.sdk.android.library.model.TokenManager;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.StringTriple;
import com.mirovel.mobile.sdk.android.library.model.MirovelSdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends LibraryTest {
    private TokenManager tokens;
    private ClientCredentials client;

    private String signIn() throws Exception {
        tokens.requestTokenWithCode(new StringTriple("authorization_code", "app://in", server.issueCode(client.getClientId(), "app://in")),
                client, handlers);
        return handlers.await();
    }

    private void startRegistered() throws Exception {
        start();
        tokens = MirovelSdk.getTokenManager();
        tokens.requestClientToken(new String[]{"read"}, handlers);
        handlers.await();
        // Read only after the client token request, by which point the library has registered with
        // the server.
        client = MirovelSdk.getRegistration().getCredentials();
    }

    @Test
    public void signsInAndVerifiesIdTokenAgainstTheServersKey() throws Exception {
        startRegistered();
        assertEquals("requestSuccess", signIn());
        assertTrue(server.isActive(tokens.getAccessToken()));
        assertTrue(tokens.isAuthenticated());
        // The new key is published, so the ID token signed with it verifies against the served key
        // set. Unpublished, the set still serves the old key, the next token can't be verified and
        // sign-in reports requestError.
        server.rollKey(true);
        assertEquals("requestSuccess", signIn());
        server.rollKey(false);
        assertEquals("requestError", signIn());
    }

    @Test
    public void refreshNeedsTheRightPinAndTheLastWrongTryClearsTheTokens() throws Exception {
        startRegistered();
        signIn();
        tokens.saveTokens("2468".toCharArray(), handlers);
        assertEquals("storageSuccess", handlers.await());
        assertTrue(tokens.hasStoredTokens());

        // Tokens read with a wrong PIN; the refresh then fails, and the number after the error is
        // the tries left.
        tokens.readTokens("1357".toCharArray(), handlers);
        handlers.await();
        tokens.refreshAccessToken(client, "refresh_token", handlers);
        assertEquals("requestErrorInvalidGrant 2", handlers.await());

        tokens.readTokens("2468".toCharArray(), handlers);
        handlers.await();
        tokens.refreshAccessToken(client, "refresh_token", handlers);
        assertEquals("requestSuccess", handlers.await());
        assertTrue(server.isActive(tokens.getAccessToken()));

        // The correct PIN before this loop brought the count back to 2, so three wrong tries in a
        // row give 2, 1 and then the lockout, which also deletes the stored tokens.
        for (String expected : new String[]{"requestErrorInvalidGrant 2", "requestErrorInvalidGrant 1", "requestErrorTooManyPinFailures"}) {
            tokens.readTokens("1357".toCharArray(), handlers);
            handlers.await();
            tokens.refreshAccessToken(client, "refresh_token", handlers);
            assertEquals(expected, handlers.await());
        }
        assertFalse(tokens.hasStoredTokens());
    }

    @Test
    public void signOutRevokesTheAccessToken() throws Exception {
        startRegistered();
        signIn();
        String accessToken = tokens.getAccessToken();
        // Revoking clears the local access token and deactivates it on the server; the client
        // token must differ from the revoked one.
        tokens.revokeAccessToken(client, "access_token", handlers);
        assertEquals("requestSuccess", handlers.await());
        assertNull(tokens.getAccessToken());
        assertFalse(server.isActive(accessToken));
        assertNotEquals(accessToken, tokens.getClientToken());
    }
}
