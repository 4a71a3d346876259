/*
 * Runs one Robolectric test that walks through the library in order. It registers and fetches a
 * client token, signs in with an authorization code, then saves, reads and refreshes the tokens
 * under a PIN, and finally signs out. Later steps depend on earlier ones: sign-in needs the
 * credentials that registration stored, and refresh needs the refresh token that readTokens puts
 * back in memory. A PGP round trip and an OCRA response are printed at the end, separately from
 * the server.
 */
package com.mirovel.example;

import com.mirovel.mobile.sdk.android.library.model.TokenManager;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.StringTriple;
import com.mirovel.mobile.sdk.android.library.model.MirovelSdk;
import com.mirovel.stubs.SignInServer;
import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.entity.Challenge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import unnamed.ChallengeResponse;
import unnamed.PgpCrypto;
import unnamed.PgpKeyGenerator;
import unnamed.PgpKey;

/**
 * The app's part, run under Robolectric against the server stand-in: the library's public calls,
 * and what each returned.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        SignInServer server = new SignInServer(AppConfig.APP, "read");
        // No certificates are passed, so the pinned key store is empty. The URL that start returns
        // becomes the base URL.
        AppConfig config = new AppConfig(server.start());
        AppHandlers handlers = new AppHandlers();
        // init must come first, because getTokenManager and getRegistration return fields that
        // only init sets.
        MirovelSdk.init(config, config.context(RuntimeEnvironment.getApplication()));
        TokenManager tokens = MirovelSdk.getTokenManager();

        // With no stored credentials, this registers the client first and fetches the token once
        // registration succeeds.
        tokens.requestClientToken(new String[]{"read"}, handlers);
        System.out.println("client token: " + handlers.await() + ", " + tokens.getClientToken());

        // This is null until registration has stored credentials, so it only works after the
        // client-token step.
        ClientCredentials client = MirovelSdk.getRegistration().getCredentials();
        String redirectUri = "wallet://signed-in";
        // The triple is ordered grant type, redirect URI, code. requestTokenWithCode sends the
        // third element as the code and the second as redirect_uri.
        tokens.requestTokenWithCode(new StringTriple("authorization_code", redirectUri, server.issueCode(client.getClientId(), redirectUri)),
                client, handlers);
        System.out.println("sign-in with a code: " + handlers.await() + ", access token " + tokens.getAccessToken());

        // saveTokens wipes the array it is given, so the read below uses its own copy of the PIN.
        tokens.saveTokens("2468".toCharArray(), handlers);
        System.out.println("save tokens under a PIN: " + handlers.await());
        tokens.readTokens("2468".toCharArray(), handlers);
        System.out.println("read tokens with the PIN: " + handlers.await());
        // Depends on the readTokens call above, which put the refresh token back into memory after
        // saveTokens removed it.
        tokens.refreshAccessToken(client, "refresh_token", handlers);
        System.out.println("refresh: " + handlers.await() + ", access token " + tokens.getAccessToken());

        // The access token is dropped locally before the request is sent, so the printed access
        // token is null.
        tokens.revokeAccessToken(client, "access_token", handlers);
        System.out.println("sign out: " + handlers.await() + ", access token " + tokens.getAccessToken());

        PgpKey key = PgpKeyGenerator.generatePgpKey("user@example.com", "secret".toCharArray());
        byte[] sealed = PgpCrypto.encrypt("hello".getBytes(StandardCharsets.UTF_8), key.getPublicKey());
        System.out.println("PGP round trip: " + new String(PgpCrypto.decrypt(sealed, key.getSecretKey(), "secret".toCharArray()), StandardCharsets.UTF_8));

        Challenge challenge = new Gson().fromJson("{\"identifier\":\"1\",\"challenge\":\"12345678\",\"timereference\":5}", Challenge.class);
        System.out.println("OCRA response: " + ChallengeResponse.generate("session key", challenge));
        server.server.shutdown();
    }
}
