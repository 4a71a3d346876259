package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.u2c8;
import com.mirovel.mobile.sdk.android.library.model.entity.u2ce;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;

import unnamed.u2071;
import unnamed.u2ee;

public final class ClientConfigFetcher {
    public ClientConfigFetcher(MirovelClientConfigModel configModel, u2cb dataProvider) {
        this.dcrService = com.mirovel.mobile.sdk.android.library.handlers.u141d.getDcrAdapter(configModel, u2ee.getClient()).create(DcrService.class);
        this.dataProvider = dataProvider;
    }

    public final void fetchClientConfig(final com.mirovel.mobile.sdk.android.library.handlers.u2cb clientConfigHandler) {
        ClientCredentials endpoint = this.dataProvider.getCredentials();
        String authorization = (new u2071()).setPrefix(endpoint.getClientId()).setSuffix(endpoint.getClientSecret()).build();
        this.dcrService.getClientConfig(authorization, endpoint.getClientId(), new Callback<u2ce>() {
            public final void success(u2ce configResponse, Response response) {
                ClientConfigFetcher.this.config = configResponse.getConfig();
                clientConfigHandler.clientConfigSuccess();
            }

            public final void failure(RetrofitError error) {
                clientConfigHandler.clientConfigError();
            }
        });
    }

    public final u2c8 getConfig() {
        return this.config;
    }

    public ClientConfigFetcher() {}

    private u2c8 config;
    private u2cb dataProvider;
    private DcrService dcrService;

    interface DcrService {
        @GET(value = "/oauth/client/{client_id}/config")
        void getClientConfig(@Header("Authorization") String auth, @Path("client_id") String id, Callback<u2ce> handler);
    }
}
