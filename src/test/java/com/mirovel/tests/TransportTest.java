package com.mirovel.tests;

import com.mirovel.mobile.sdk.android.library.interceptor.aux;
import com.mirovel.mobile.sdk.android.library.model.u141d;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TransportTest extends LibraryTest {

    private int taken;

    private List<String> paths() throws InterruptedException {
        List<String> paths = new ArrayList<>();
        for (; taken < server.server.getRequestCount(); taken++) {
            paths.add(server.server.takeRequest().getPath());
        }
        return paths;
    }

    @Test
    public void switchedOnCallsTravelOnlyInTheEnvelope() throws Exception {
        new aux(org.robolectric.RuntimeEnvironment.getApplication()).enable();
        start();
        u141d.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestSuccess", handlers.await());
        assertTrue(server.isActive(u141d.getTokenManager().getClientToken()));
        List<String> paths = paths();
        assertEquals("/oauth/session", paths.get(0));
        assertFalse(paths.contains("/oauth/register") || paths.contains("/oauth/token"));

        server.forgetSessions();
        u141d.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestSuccess", handlers.await());
        assertTrue(paths().contains("/oauth/session"));
        assertTrue(server.hasSession(u141d.getSession().getSessionId()));
    }

    @Test
    public void repeatedFailureEndsTheCall() throws Exception {
        new aux(org.robolectric.RuntimeEnvironment.getApplication()).enable();
        start();
        server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().equals("/oauth/session")) {
                    server.forgetSessions();
                }
                return server.dispatch(request);
            }
        });
        u141d.getTokenManager().requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestError", handlers.await());
        List<String> paths = paths();
        assertEquals(3, paths.stream().filter("/oauth/session"::equals).count());
    }

    @Test
    public void anotherErrorCodePassesThroughWithTheSwitchOff() throws Exception {
        start();
        u141d.getTokenManager().requestClientToken(new String[]{"admin"}, handlers);
        assertEquals("requestErrorInvalidScope", handlers.await());
        assertFalse(new aux(context).isEnabled());
        assertFalse(paths().contains("/oauth/session"));
    }
}
