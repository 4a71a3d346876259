package com.mirovel.tests;

import com.mirovel.mobile.sdk.android.library.model.aux;
import com.mirovel.mobile.sdk.android.library.model.u141d;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ClientTokenTest extends LibraryTest {

    @Test
    public void registersThenGetsClientToken() throws Exception {
        start();
        aux tokens = u141d.getTokenManager();
        tokens.requestClientToken(new String[]{"read"}, handlers);
        assertEquals("requestSuccess", handlers.await());
        assertTrue(server.isActive(tokens.getClientToken()));
        assertNotNull(u141d.getRegistration().getCredentials());
    }
}
