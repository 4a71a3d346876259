/*
 * Holds one process-wide OkClient built from the app context and a config model. init builds it on
 * the first call only and ignores later calls, even with another config, and getClient needs init
 * first because instance is null until then. The constructor installs a process-wide cookie
 * handler, chooses interceptors from settings read at runtime and from an EncryptionSwitch, then
 * finishes with certificate pinning through HttpClientBuilder. Any failure in that final step
 * becomes a SecurityException.
 */
package unnamed;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.interceptor.EncryptionSwitch;
import com.mirovel.mobile.sdk.android.library.interceptor.ErrorResponseInterceptor;
import com.mirovel.mobile.sdk.android.library.interceptor.ReflectiveInterceptor;
import com.mirovel.mobile.sdk.android.library.interceptor.RetryRequestInterceptor;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.client.OkClient;

public final class HttpClient {

    private final OkClient client;
    /**
     * Set by the first init call and never replaced.
     */
    private static HttpClient instance;

    /**
     * Read only by decode. data[18] is passed as all three of its arguments.
     */
    private static final byte[] data = {
            91, -28, -39, 70, -25, -6, -1, 9,
            3, 70, -82, 7, 81, -78, 9, -3,
            80, -65, 0, -11, 0, 13, 5, -1,
            8, 4, -17, 17,
    };

    public static void init(Context context, MirovelClientConfigModel configModel) {
        if (instance == null) {
            instance = new HttpClient(context, configModel);
        }
    }

    public static OkClient getClient() {
        return instance.client;
    }

    private HttpClient(Context context, MirovelClientConfigModel configModel) {
        CookieManager cookieManager = new CookieManager();
        // Replaces the default CookieHandler for the whole process, and the same handler is read
        // back later with getDefault for the client.
        CookieHandler.setDefault(cookieManager);
        if (configModel.shouldStoreCookies()) {
            // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
            // them. ACCEPT_NONE refuses new cookies, and the store is also emptied of any cookies
            // already held.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        } else {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
            if (cookieManager.getCookieStore() != null) {
                cookieManager.getCookieStore().removeAll();
            }
        }

        // A non-positive timeout falls back to 60000 ms, so 0 becomes 60000 while 15000 stays. The
        // value is used for both the connect and read timeouts.
        int httpClientTimeout = configModel.getHttpClientTimeout() > 0 ? configModel.getHttpClientTimeout() : 60000;

        HttpClientBuilder clientBuilder = new HttpClientBuilder();

        // The settings object and the debug interceptor are resolved by name at runtime
        Object settings;
        try {
            // invoke(null) calls a static no-argument method on the class returned by
            // u1fbe$u674.ͺ. Failures rethrow the underlying cause.
            settings = u1fbe$u674.ͺ("\u02c9").getMethod("\u02ca").invoke(null);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }

        boolean debugOn;
        try {
            // The Boolean results of two no-argument methods on settings decide whether each extra
            // interceptor is added. The cast unboxes the result.
            debugOn = (Boolean) u1fbe$u674.ͺ("\u02c9").getMethod("\u02ce").invoke(settings);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }
        if (debugOn) {
            Interceptor interceptor;
            try {
                // The interceptor class is looked up by its full name and built with its
                // no-argument constructor.
                interceptor = (Interceptor) u1fbe$u674.ͺ("com.mirovel.mobile.sdk.android.library.interceptor.\u02ca")
                        .getDeclaredConstructor().newInstance();
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            clientBuilder.addInterceptor(interceptor);
        }

        boolean ubsrOn;
        try {
            ubsrOn = (Boolean) u1fbe$u674.ͺ("\u02c9").getMethod("\u02cf").invoke(settings);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }
        if (ubsrOn) {
            clientBuilder.addInterceptor(new ReflectiveInterceptor());
        }

        // Interceptors run in the order they are added: the optional debug interceptor, then
        // ReflectiveInterceptor, then the encryption-dependent one.
        EncryptionSwitch encryptionSwitch = new EncryptionSwitch(context);
        // Exactly one of RetryRequestInterceptor or ErrorResponseInterceptor is added, always last.
        if (encryptionSwitch.isEnabled()) {
            clientBuilder.addInterceptor(new RetryRequestInterceptor(configModel));
        } else {
            clientBuilder.addInterceptor(new ErrorResponseInterceptor(configModel, encryptionSwitch));
        }


        try {
            this.client = clientBuilder
                    .connectTimeout(httpClientTimeout)
                    .readTimeout(httpClientTimeout)
                    .cookieHandler(CookieHandler.getDefault())
                    .pinCertificate(context.getResources(), configModel.getCertificatePinningKeyStore(), configModel.getKeyStoreHash())
                    .toClient();
        } catch (Exception ex) {
            // The original exception is kept as the cause, so the SecurityException message comes
            // from decode while the real error stays available.
            throw new SecurityException(decode((byte) data[18], (byte) data[18], (byte) data[18]), ex);
        }
    }

    // Rebuilds an obfuscated string from the data table
    private static String decode(byte offset, byte length, int first) {
        // Produces 25 plus 3 times length bytes. The first byte is 3 times first plus 70, and each
        // later byte adds 2 and subtracts data[position], with position starting at 4 times offset
        // plus 4.
        byte[] bytes = new byte[25 + (3 * length)];
        int value = (3 * first) + 70;
        int index = 0;
        int position = (4 * offset) + 4;
        while (true) {
            bytes[index] = (byte) value;
            if (index == bytes.length - 1) {
                return new String(bytes, 0);
            }
            index++;
            value = (value + 2) - data[position];
            position++;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
