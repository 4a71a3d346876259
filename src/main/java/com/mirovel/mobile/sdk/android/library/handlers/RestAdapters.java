/*
 * Creates the Retrofit adapters that the library's services are built from. All of them share one
 * builder: the configured base URL as endpoint, the given OkHttp client, and a user agent
 * interceptor. The JWKS adapter also installs a converter that hands the body back as plain text
 * instead of a parsed object.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.interceptor.UserAgentRequestInterceptor;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.client.OkClient;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * The Retrofit adapters of the library's services, on the configured base URL and with the user
 * agent header.
 */
public final class RestAdapters {

    public static RestAdapter getRestAdapter(MirovelClientConfigModel configModel, OkClient client) {
        return builder(configModel, client).build();
    }

    /**
     * Currently configured exactly like getRestAdapter.
     */
    public static RestAdapter getDcrAdapter(MirovelClientConfigModel configModel, OkClient client) {
        return getRestAdapter(configModel, client);
    }

    /** The key set is handed over as the body's text. */
    public static RestAdapter getJwksAdapter(MirovelClientConfigModel configModel, OkClient client) {
        // fromBody ignores the requested type and always returns a String. The service method must
        // therefore declare a String result.
        return builder(configModel, client).setConverter(new Converter() {
            @Override
            public Object fromBody(TypedInput body, Type type) throws ConversionException {
                try (InputStream in = body.in()) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // Copies the stream in 1024-byte chunks until read returns -1, then decodes
                    // the whole body as UTF-8.
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, read);
                    }
                    return text.toString("UTF-8");
                } catch (IOException e) {
                    // Retrofit reports read errors through ConversionException, so the IOException
                    // is wrapped.
                    throw new ConversionException(e);
                }
            }

            @Override
            public TypedOutput toBody(Object object) {
                // String.valueOf turns a null object into the text "null".
                return new TypedString(String.valueOf(object));
            }
        }).build();
    }

    /**
     * The interceptor receives the config model, so every request built here carries its values.
     */
    private static RestAdapter.Builder builder(MirovelClientConfigModel configModel, OkClient client) {
        return new RestAdapter.Builder().setEndpoint(configModel.getBaseUrl()).setClient(client)
                .setRequestInterceptor(new UserAgentRequestInterceptor(configModel));
    }
}
