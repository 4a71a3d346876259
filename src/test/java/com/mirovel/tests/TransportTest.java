/*
 * Checks the encrypted transport: with EncryptionSwitch on, the client agrees a session key at
 * /oauth/session, sends other calls only inside envelopes, agrees again after the server forgets
 * sessions and gives up after repeated failures; with it off, server errors pass through. The last
 * test checks the envelope encoding alone. paths() keeps its position in the taken field, so each
 * call returns only the requests recorded since the previous one.
 */
package com.mirovel.tests;

import com.mirovel.mobile.sdk.android.library.interceptor.EncryptionSwitch;
import com.mirovel.mobile.sdk.android.library.model.MirovelSdk;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import unnamed.EnvelopeCodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TransportTest extends LibraryTest {

    /**
     * How many recorded requests paths() has already taken from the server.
     */
    private int taken;

    private List<String> paths() throws InterruptedException {
        List<String> paths = new ArrayList<>();
        // The count is re-read each turn, so requests that arrive while draining are included;
        // takeRequest blocks until a request is queued, and the count ensures one is.
        for (; taken < server.server.getRequestCount(); taken++) {
            paths.add(server.server.takeRequest().getPath());
        }
        return paths;
    }

    @Test
    public void switchedOnCallsTravelOnlyInTheEnvelope() throws Exception {
        // The switch is set before start(), which initialises the library.
        new EncryptionSwitch(org.robolectric.RuntimeEnvironment.getApplication()).enable();
        start();
        MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestSuccess", handlers.await());
        assertTrue(server.isActive(MirovelSdk.getTokenManager().getClientToken()));
        List<String> paths = paths();
        // The first outer request is the key agreement; registration and token requests must not
        // show as outer paths, since SignInServer reads any path outside /oauth/ as an envelope.
        assertEquals("/oauth/session", paths.get(0));
        assertFalse(paths.contains("/oauth/register") || paths.contains("/oauth/token"));

        // With its sessions forgotten, SignInServer answers the next envelope with 410; the call
        // must still succeed, after a new agreement that the server then holds.
        server.forgetSessions();
        MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestSuccess", handlers.await());
        assertTrue(paths().contains("/oauth/session"));
        assertTrue(server.hasSession(MirovelSdk.getSession().getSessionId()));
    }

    @Test
    public void repeatedFailureEndsTheCall() throws Exception {
        new EncryptionSwitch(org.robolectric.RuntimeEnvironment.getApplication()).enable();
        start();
        // Each request except key agreement first wipes the sessions, so every envelope meets an
        // unknown session and gets 410.
        server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().equals("/oauth/session")) {
                    server.forgetSessions();
                }
                return server.dispatch(request);
            }
        });
        MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestError", handlers.await());
        List<String> paths = paths();
        // Exactly three key agreements in all, the first included, before the call ends in
        // requestError.
        assertEquals(3, paths.stream().filter("/oauth/session"::equals).count());
    }

    @Test
    public void anotherErrorCodePassesThroughWithTheSwitchOff() throws Exception {
        start();
        // admin is not among SignInServer's scopes, read and write, so it answers 400
        // invalid_scope, which arrives as requestErrorInvalidScope.
        MirovelSdk.getTokenManager().requestClientToken(new String[]{"admin"}, handlers);
        assertEquals("requestErrorInvalidScope", handlers.await());
        assertFalse(new EncryptionSwitch(context).isEnabled());
        assertFalse(paths().contains("/oauth/session"));
        // An empty body and a body that is not JSON, both with status 400: registration must
        // report registrationErrorBadRequest and a token request requestError in both cases.
        for (String body : new String[]{"", "Bad Request"}) {
            server.server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().setResponseCode(400).setBody(body);
                }
            });
            MirovelSdk.getRegistration().register(handlers);
            assertEquals("registrationErrorBadRequest", handlers.await());
            MirovelSdk.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
            assertEquals("requestError", handlers.await());
        }
    }

    @Test
    public void envelopeKeepsBodyBytesAndEscapedQuery() throws Exception {
        // 0x89, 0xFF and 0 are not valid UTF-8 text, so the bytes come back intact only if the
        // body travels as Base64 of the raw bytes.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', (byte) 0xFF, 0};
        Request request = new Request.Builder().url("https://127.0.0.1/upload?name=a%26b=c")
                .post(RequestBody.create(MediaType.parse("image/png"), image)).build();
        JsonObject envelope = new JsonParser().parse(new EnvelopeCodec().encodeRequest(request)).getAsJsonObject();
        // %26 must stay escaped; decoded, name=a%26b=c would become name=a&b=c, two parameters
        // instead of one.
        assertEquals("/upload?name=a%26b=c", envelope.get("path").getAsString());
        assertArrayEquals(image, Base64.getDecoder().decode(envelope.get("body").getAsString()));
    }
}
