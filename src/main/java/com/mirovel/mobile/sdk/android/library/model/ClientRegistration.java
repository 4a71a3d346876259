/*
 * Registers the app with the server and stores the client id and secret it returns.
 * needsRegistration checks storage. register posts the app's identity from the config model, saves
 * the returned credentials and passes the discovery data to the shared JoseObjectManager before
 * telling the handler. getCredentials reads the stored pair back. The credentials persist in
 * storage across instances, so registration only needs to happen once.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.handlers.RegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RestAdapters;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.DiscoveryConfiguration;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

import unnamed.Storage;
import unnamed.HttpClient;

/**
 * Registers the app at the server and keeps the client credentials it answers with.
 */
public final class ClientRegistration {
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";

    private final MirovelClientConfigModel configModel;
    private final JoseObjectManager joseObjectManager;
    private final RegistrationService registrationService;
    private final Storage storage;

    public ClientRegistration(MirovelClientConfigModel configModel, Context context, JoseObjectManager joseObjectManager) {
        this.configModel = configModel;
        this.joseObjectManager = joseObjectManager;
        // The service is created once here and reused for every registration.
        this.registrationService = RestAdapters.getDcrAdapter(configModel, HttpClient.getClient())
                .create(RegistrationService.class);
        // Credentials live in a storage area named "client_registration", separate from the token
        // storage.
        this.storage = new Storage(context, "client_registration");
    }

    /** True while no client credentials are stored. */
    public final boolean needsRegistration() {
        // Both values are required: a stored id without a secret still counts as needing
        // registration.
        return !storage.contains(CLIENT_ID) || !storage.contains(CLIENT_SECRET);
    }

    public final void register(final RegistrationHandler handler) {
        registrationService.register(configModel.getAppIdentifier(), configModel.getAppPlatform(), configModel.getAppVersion(),
                configModel.getDeviceName(), new Callback<DiscoveryConfiguration>() {
            @Override
            public void success(DiscoveryConfiguration discovery, Response response) {
                // The credentials and discovery data are stored before the handler runs, so code
                // in registrationSuccess, such as fetchClientToken, can already read them through
                // getCredentials.
                storage.putString(CLIENT_ID, discovery.getClientId());
                storage.putString(CLIENT_SECRET, discovery.getClientSecret());
                joseObjectManager.update(discovery);
                handler.registrationSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                // An error without a response, such as a network failure, counts as status 0 and
                // ends in registrationError.
                int status = error.getResponse() == null ? 0 : error.getResponse().getStatus();
                if (status == 400) {
                    handler.registrationErrorBadRequest();
                } else if (status == 401 || status == 403) {
                    // Both 401 and 403 are reported as an invalid application.
                    handler.registrationErrorInvalidApplication();
                } else {
                    handler.registrationError();
                }
            }
        });
    }

    /** The stored client credentials, or null before registration. */
    public final ClientCredentials getCredentials() {
        String clientId = storage.getString(CLIENT_ID);
        String clientSecret = storage.getString(CLIENT_SECRET);
        // If either value is missing, this returns null rather than partial credentials.
        return clientId == null || clientSecret == null ? null : new ClientCredentials(clientId, clientSecret, false);
    }

    interface RegistrationService {
        /**
         * A form POST to /oauth/register, relative to the configured base URL.
         */
        @POST("/oauth/register")
        @FormUrlEncoded
        void register(@Field("app_identifier") String appIdentifier, @Field("app_platform") String appPlatform,
                @Field("app_version") String appVersion, @Field("device_name") String deviceName,
                Callback<DiscoveryConfiguration> callback);
    }
}
