/*
 * Fetches this client's configuration from the server and keeps it for later reads. The
 * two-argument constructor builds a Retrofit service for the config endpoint. fetchClientConfig
 * sends the registration's client id, plus an Authorization header built from that id and the
 * client secret. The asynchronous callback stores the returned config before telling the handler
 * it succeeded, or only reports an error on failure. getConfig then returns the stored value.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RestAdapters;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfigResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

import unnamed.AuthorizationHeader;
import unnamed.HttpClient;

public final class ClientConfigFetcher {
    public ClientConfigFetcher(MirovelClientConfigModel configModel, ClientRegistration registration) {
        this.dcrService = RestAdapters.getDcrAdapter(configModel, HttpClient.getClient()).create(DcrService.class);
        this.registration = registration;
    }

    /**
     * Needs an instance from the two-argument constructor, because the no-argument one leaves
     * registration and dcrService null.
     */
    public final void fetchClientConfig(final ClientConfigHandler clientConfigHandler) {
        ClientCredentials credentials = this.registration.getCredentials();
        String authorization = (new AuthorizationHeader()).setPrefix(credentials.getClientId()).setSuffix(credentials.getClientSecret()).build();
        this.dcrService.getClientConfig(authorization, credentials.getClientId(), new Callback<ClientConfigResponse>() {
            public final void success(ClientConfigResponse configResponse, Response response) {
                // Stored before the handler is called, so getConfig already returns the new value
                // inside clientConfigSuccess.
                ClientConfigFetcher.this.config = configResponse.getConfig();
                clientConfigHandler.clientConfigSuccess();
            }

            public final void failure(RetrofitError error) {
                // A failure does not touch config, so any value from an earlier successful fetch
                // stays readable.
                clientConfigHandler.clientConfigError();
            }
        });
    }

    /**
     * Null until a fetch has succeeded.
     */
    public final ClientConfig getConfig() {
        return this.config;
    }

    public ClientConfigFetcher() {}

    private ClientConfig config;
    private ClientRegistration registration;
    private DcrService dcrService;

    interface DcrService {
        @GET(value = "/oauth/client/{client_id}/config")
        void getClientConfig(@Header("Authorization") String auth, @Path("client_id") String id, Callback<ClientConfigResponse> handler);
    }
}
