/*
 * Wraps HTTP requests for a session-keyed encrypted channel. encrypt serializes a request through
 * EnvelopeCodec, encrypts it with a key derived from the current session and posts it to a fixed
 * path under the endpoint, while decrypt reverses this for the reply. Both directions call
 * secretKeySpec, which re-derives the key from the session on each call, so a session holding a
 * key must exist before either is used.
 */
package unnamed;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

import com.mirovel.mobile.sdk.android.library.model.MirovelSdk;

public final class RequestSigner {
    private final String endpoint;
    private final EnvelopeCodec codec;
    private static final byte[] ENCODED = new byte[]{5, 103, -113, 55, -15, 0, 4, 3, 6, 2, -19, 11, -6, 1, 63, -54, -9, 11, -15, -7, 9, -4, 15, 1, -68, 14, 2, -13, 65, -71, 69, 2, -62, 8, -14, 0, 18, -6, 2, 56, -56, -19, 21, -5, 7, -13, 7, 2, 43, -34, -31, 9, -2, -2, -5, 5, 60, -38, -18, -14, 0, 10, -6, 1, 65, -28, -27, 43, -34, -31, 9, -2, -2, -5, 5, 60, -28, -45, -25, 13, -1, -10, 7, 69, -84, 5, 79, -67, -15, 13, 4, -19, 15, 69, -83, 14, 2, -15, 13, -15, 84, -75, 6, -20};

    public RequestSigner(String endpoint) {
        this.endpoint = endpoint;
        this.codec = new EnvelopeCodec();
    }

    public final Request encrypt(Request request) throws GeneralSecurityException, IOException {
        EncryptedPayload payload = PayloadCipher.encrypt(this.codec.encodeRequest(request), secretKeySpec());
        // Two headers go out: the session id and the payload's IV header. decrypt rebuilds that
        // second header's name with the same decode arguments so it can read it back.
        return (new Request.Builder()).url(this.endpoint + decode((byte) ENCODED[5], (byte) -ENCODED[103], (byte) ENCODED[9]))
                .addHeader(decode((byte) 41, 44, (byte) ENCODED[44]),
                        MirovelSdk.getSession().getSessionId())
                .addHeader(decode((byte) 41, (byte) ENCODED[14], (byte) ENCODED[22]), payload.getIvHeader())
                .post(RequestBody.create(MediaType.parse(decode((byte) 50, (byte) ENCODED[5], (byte) ENCODED[8])), payload.getData()))
                .build();
    }

    public final Response decrypt(Response response, Request request) throws IOException, GeneralSecurityException {
        // Reading the body bytes consumes the response body, so the returned Response comes from
        // the codec, built from the decrypted text and the original request.
        String body = PayloadCipher.decrypt(EncryptedPayload.of(response.body().bytes(),
                response.header(decode((byte) 41, (byte) ENCODED[14], (byte) ENCODED[22]))), secretKeySpec());
        return this.codec.decodeResponse(body, request);
    }

    private static SecretKeySpec secretKeySpec() throws GeneralSecurityException {
        if (MirovelSdk.getSession().hasNoKey()) {
            throw new GeneralSecurityException(decode((byte) -ENCODED[57], 74, (byte) ENCODED[5]));
        } else {
            // The session secret must be a decimal integer string, or BigInteger throws
            // NumberFormatException; the session id serves as the salt.
            return KeySpecs.createKeySpec(new BigInteger(MirovelSdk.getSession().getSecret()),
                    MirovelSdk.getSession().getSessionId());
        }
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decode(byte valueSeed, int indexSeed, short lengthSeed) {
        int value = valueSeed;
        int position = -1;
        // The result has 27 - lengthSeed bytes and starts at valueSeed + 47. Each later byte
        // subtracts the next table entry, starting at index indexSeed + 4.
        int last = 27 - lengthSeed;
        value += 47;
        byte[] data = ENCODED;
        indexSeed += 4;
        byte[] result = new byte[last];
        last--;
        while (true) {
            position++;
            result[position] = (byte) value;
            if (position == last) {
                return new String(result, 0).intern();
            }
            byte step = data[indexSeed];
            indexSeed++;
            value -= step;
        }
    }
}
