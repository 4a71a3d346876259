package com.mirovel.example;

import com.mirovel.mobile.sdk.android.library.model.aux;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.StringTriple;
import com.mirovel.mobile.sdk.android.library.model.u141d;
import com.mirovel.stubs.SignInServer;
import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.entity.Challenge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import unnamed.u2b3;
import unnamed.u2b9;
import unnamed.u559;
import unnamed.uff9e;

/**
 * The app's part, run under Robolectric against the server stand-in: the library's public calls,
 * and what each returned.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        SignInServer server = new SignInServer(AppConfig.APP, "read");
        AppConfig config = new AppConfig(server.start());
        AppHandlers handlers = new AppHandlers();
        u141d.init(config, config.context(RuntimeEnvironment.getApplication()));
        aux tokens = u141d.getTokenManager();

        tokens.requestClientToken(new String[]{"read"}, handlers);
        System.out.println("client token: " + handlers.await() + ", " + tokens.getClientToken());

        ClientCredentials client = u141d.getRegistration().getCredentials();
        String redirectUri = "wallet://signed-in";
        tokens.requestTokenWithCode(new StringTriple("authorization_code", redirectUri, server.issueCode(client.getClientId(), redirectUri)),
                client, handlers);
        System.out.println("sign-in with a code: " + handlers.await() + ", access token " + tokens.getAccessToken());

        tokens.saveTokens("2468".toCharArray(), handlers);
        System.out.println("save tokens under a PIN: " + handlers.await());
        tokens.readTokens("2468".toCharArray(), handlers);
        System.out.println("read tokens with the PIN: " + handlers.await());
        tokens.refreshAccessToken(client, "refresh_token", handlers);
        System.out.println("refresh: " + handlers.await() + ", access token " + tokens.getAccessToken());

        tokens.revokeAccessToken(client, "access_token", handlers);
        System.out.println("sign out: " + handlers.await() + ", access token " + tokens.getAccessToken());

        uff9e key = u559.generatePgpKey("user@example.com", "secret".toCharArray());
        byte[] sealed = u2b9.encrypt("hello".getBytes(StandardCharsets.UTF_8), key.getPublicKey());
        System.out.println("PGP round trip: " + new String(u2b9.decrypt(sealed, key.getSecretKey(), "secret".toCharArray()), StandardCharsets.UTF_8));

        Challenge challenge = new Gson().fromJson("{\"identifier\":\"1\",\"challenge\":\"12345678\",\"timereference\":5}", Challenge.class);
        System.out.println("OCRA response: " + u2b3.generate("session key", challenge));
        server.server.shutdown();
    }
}
