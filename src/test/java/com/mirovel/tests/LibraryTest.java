package com.mirovel.tests;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.mirovel.example.AppConfig;
import com.mirovel.example.AppHandlers;
import com.mirovel.mobile.sdk.android.library.model.MirovelSdk;
import com.mirovel.stubs.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import unnamed.HttpClient;

/**
 * Starts the server stand-in and, as the app would, the library against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTest {
    protected final SignInServer server = new SignInServer(AppConfig.APP, "read", "write");
    protected final AppHandlers handlers = new AppHandlers();
    protected AppConfig config;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        config = new AppConfig(server.start());
    }

    @After
    public void stopServer() throws Exception {
        server.server.shutdown();
    }

    /** The library's start; its HTTP client is process-wide, so each test gets a new one. */
    protected void start() throws Exception {
        Field client = HttpClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        context = config.context(RuntimeEnvironment.getApplication());
        MirovelSdk.init(config, context);
    }
}
