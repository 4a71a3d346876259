/*
 * Outcomes of TokenManager's token requests. requestFailure maps a 401 and known OAuth error codes
 * in a 400 onto the specific methods, and everything else onto requestError.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of a token request, implemented by the app.
 */
public interface TokenRequestHandler {
    void requestSuccess();

    void requestError();

    void requestErrorInvalidApplication();

    void requestErrorInvalidRequest();

    /**
     * Calculated as the maximum PIN failures minus the stored count. For example, 3 − 1 = 2.
     */
    void requestErrorInvalidGrant(int remainingTries);

    void requestErrorTooManyPinFailures();

    void requestErrorUnauthorizedClient();

    void requestErrorInvalidScope();

    void requestErrorInvalidGrantType();

    void requestErrorNotAuthenticated();
}
