/*
 * Records every library callback as a string in one queue, so a test can call a library method and
 * then read back which callback fired. The class implements six handler interfaces. requestSuccess
 * and requestError each serve both TokenRequestHandler and RevokeHandler, so a token request and a
 * revocation record the same text. await must run after each call to drive Robolectric's main
 * looper, because the callbacks do not arrive otherwise.
 */
package com.mirovel.example;

import android.os.Looper;

import com.mirovel.mobile.sdk.android.library.handlers.RegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevokeHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadTokensHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;

import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's handlers: each call is kept as its method's name (and value), for await to hand back.
 */
public final class AppHandlers implements TokenRequestHandler, RevokeHandler, StorageHandler, ReadTokensHandler, RegistrationHandler, ClientConfigHandler {
    /**
     * A thread-safe queue, so callbacks can add results from another thread while await polls.
     */
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();

    /** Runs the main looper, where Retrofit delivers its callbacks, until a result has come. */
    public String await() throws InterruptedException {
        // Runs at most 1000 rounds of idle plus a 10 ms sleep, about ten seconds. If nothing
        // arrives, poll returns null. If a result is already queued, the loop is skipped and that
        // result is returned at once.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.poll();
    }

    @Override public void requestSuccess() { results.add("requestSuccess"); }
    @Override public void requestError() { results.add("requestError"); }
    @Override public void requestErrorInvalidApplication() { results.add("requestErrorInvalidApplication"); }
    @Override public void requestErrorInvalidRequest() { results.add("requestErrorInvalidRequest"); }
    /**
     * The count is appended after a space. For example, two remaining tries give
     * "requestErrorInvalidGrant 2".
     */
    @Override public void requestErrorInvalidGrant(int remainingTries) { results.add("requestErrorInvalidGrant " + remainingTries); }
    @Override public void requestErrorTooManyPinFailures() { results.add("requestErrorTooManyPinFailures"); }
    @Override public void requestErrorUnauthorizedClient() { results.add("requestErrorUnauthorizedClient"); }
    @Override public void requestErrorInvalidScope() { results.add("requestErrorInvalidScope"); }
    @Override public void requestErrorInvalidGrantType() { results.add("requestErrorInvalidGrantType"); }
    @Override public void requestErrorNotAuthenticated() { results.add("requestErrorNotAuthenticated"); }
    @Override public void storageSuccess() { results.add("storageSuccess"); }
    @Override public void storageError() { results.add("storageError"); }
    /**
     * The token text is recorded with the name, so a printed result shows the read value.
     */
    @Override public void readSuccess(String refreshToken) { results.add("readSuccess " + refreshToken); }
    /**
     * Only the callback name is kept. The exception itself is dropped.
     */
    @Override public void readException(Exception exception) { results.add("readException"); }
    @Override public void registrationSuccess() { results.add("registrationSuccess"); }
    @Override public void registrationErrorInvalidApplication() { results.add("registrationErrorInvalidApplication"); }
    @Override public void registrationError() { results.add("registrationError"); }
    @Override public void registrationErrorBadRequest() { results.add("registrationErrorBadRequest"); }
    @Override public void clientConfigSuccess() { results.add("clientConfigSuccess"); }
    @Override public void clientConfigError() { results.add("clientConfigError"); }
}
