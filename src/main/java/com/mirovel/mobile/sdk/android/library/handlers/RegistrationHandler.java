/*
 * Outcomes of ClientRegistration.register, chosen from the HTTP status of a failed request.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of the client registration.
 */
public interface RegistrationHandler {
    void registrationSuccess();

    void registrationErrorInvalidApplication();

    void registrationError();

    void registrationErrorBadRequest();
}
