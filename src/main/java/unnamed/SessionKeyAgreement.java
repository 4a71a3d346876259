/*
 * Runs an ECDH exchange inside an OkHttp interceptor. agree creates a key pair and posts its
 * X.509-encoded public key as Base64 JSON to the base URL's /oauth/session path. It then reads the
 * server's public key and session id from the JSON reply. The shared secret, as a decimal string,
 * and that id go into the SDK session. Any crypto or runtime failure, like a non-success status,
 * reaches the caller as IOException.
 */
package unnamed;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.MirovelSdk;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Key agreement with the server: sends a fresh ECDH public key, takes back the server's key and a
 * session id, and puts the agreed secret and the id into the encryption session.
 */
public final class SessionKeyAgreement {
    private final String endpoint;

    public SessionKeyAgreement(MirovelClientConfigModel configModel) {
        this.endpoint = configModel.getBaseUrl() + "/oauth/session";
    }

    public final void agree(Interceptor.Chain chain) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // A fresh P-256 key pair is made on each call, so every agreement uses its own private
            // key.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();

            JsonObject offer = new JsonObject();
            offer.addProperty("public_key", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
            Request request = new Request.Builder().url(endpoint)
                    .post(RequestBody.create(MediaType.parse("application/json"), offer.toString())).build();
            // chain.proceed sends the request on through the rest of the interceptor chain rather
            // than through a separate client call.
            Response response = chain.proceed(request);
            if (!response.isSuccessful()) {
                throw new IOException("Key agreement failed with " + response.code());
            }

            // A body that is not JSON, not an object, or lacks public_key or session_id throws a
            // RuntimeException. For example, get returns null and getAsString then throws
            // NullPointerException. The catch below turns it into an IOException.
            JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            byte[] serverKey = Base64.decode(answer.get("public_key").getAsString(), Base64.NO_WRAP);
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            // The server key must be X.509 SubjectPublicKeyInfo bytes, the same encoding that was
            // sent; passing true to doPhase ends this single-phase agreement.
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(serverKey)), true);

            // The secret is read as an unsigned big-endian number, so bytes 01 00 become "256" and
            // leading zero bytes do not appear in the decimal text.
            MirovelSdk.getSession().set(new BigInteger(1, agreement.generateSecret()).toString(), answer.get("session_id").getAsString());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException(e);
        }
    }
}
