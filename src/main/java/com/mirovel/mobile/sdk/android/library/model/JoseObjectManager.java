/*
 * Parses JOSE strings, checks JWS signatures against a signing key taken from a stored provider
 * configuration, and persists one serialized JOSE object. update and storeClientData write the
 * configuration as Gson JSON into a Storage instance and cache it in clientData, which
 * getClientData refills from storage when it is empty. parse acts on the kind of object it
 * receives: plain and encrypted objects fail, and a signed object is verified with getSigningKey.
 * If that check fails, a key set is fetched from the JWKS endpoint, merged into the stored
 * configuration and the check is run once more. storeObject and loadObject save and restore one
 * object under a storage key built by decode.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JOSEObjectHandler;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.mirovel.mobile.sdk.android.library.handlers.RestAdapters;
import com.mirovel.mobile.sdk.android.library.handlers.VerificationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ProviderConfigurationConverter;
import com.mirovel.mobile.sdk.android.library.model.entity.ProviderConfiguration;
import com.mirovel.mobile.sdk.android.library.model.entity.DiscoveryConfiguration;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

import unnamed.Storage;
import unnamed.HttpClient;

public final class JoseObjectManager {

    public JoseObjectManager(MirovelClientConfigModel configModel, Context context) {
        // The Storage name, every storage key and every log tag and message in this class are
        // built at run time by the decode methods from byte tables.
        this.storage = new Storage(context, decode((short) 206, (byte) -ENCODED[205], (byte) ENCODED[64]));
        this.configModel = configModel;
        this.context = context;
        // Retrofit builds the JWKS client on the shared HTTP client; parse uses it only after a
        // signature fails with the stored key.
        jwksService = RestAdapters.getJwksAdapter(configModel, HttpClient.getClient()).create(JoseObjectManager.JwksService.class);
    }

    public final void update(DiscoveryConfiguration clientResponse) {
        // Overwrites both the persisted and the cached configuration with one converted from the
        // discovery response.
        this.storeClientData(ProviderConfigurationConverter.create(clientResponse));
    }

    private void storeClientData(ProviderConfiguration clientData) {
        // Writes the persisted copy first and then the cache, so later getClientData calls in this
        // instance see the same value without reading storage again.
        storage.putString(decode((short) (ENCODED[37] - 1), (byte) ENCODED[6], (byte) ENCODED[64]), new Gson().toJson(clientData));
        this.clientData = clientData;
    }

    final ProviderConfiguration getClientData() {
        // Lazy load: a null cache triggers a storage read, and if that read also yields null the
        // cache stays null and the read is repeated on the next call.
        if (clientData == null) {
            clientData = storage.getObject(decode((short) (ENCODED[37] - 1), (byte) ENCODED[6], (byte) ENCODED[64]), ProviderConfiguration.class);
        }
        return clientData;
    }

    public final JOSEObject parse(String value, final VerificationHandler handler) {
        // The parsed object is returned at once, but the verification outcome reaches the caller
        // only through the handler; a string that cannot be parsed reports onFailure and returns
        // null.
        try {
            // The library parses the string and calls the handler method that matches the object's
            // kind: plain, signed or encrypted.
            return JWSObject.parse(value, new JOSEObjectHandler<JOSEObject>() {
                private static final byte[] data = {27, -40, 114, -14, 44, -8, 18, 10, -6, 7, -12, 2,
                        -65, 76, -2, -2, 24, -2, -1, -3, 12, 8, -80, 70, 21, 0, 3, -10, 12, 9, -5, 16, -86,
                        81, 4, 8, -81, 86, 5, -2, 3, 2, 6, 5, -12, 2, -51, 36, -8, 12, -34, 30, -30, 47, 2, 3,
                        -6, 1, 20, -36, 37, -8, 4, 10};
                private static int key = 161;

                @Override
                public final JOSEObject onPlainObject(PlainObject plainObject) {
                    // Unsigned objects are never accepted.
                    handler.onFailure();
                    return null;
                }

                @Override
                public final JOSEObject onJWSObject(final JWSObject jwsObject) {
                    // The first attempt uses the key set already held in the stored configuration,
                    // with no network call.
                    if (JoseObjectManager.this.verifySignature(jwsObject, JoseObjectManager.this.getSigningKey())) {
                        handler.onSuccess();
                        return jwsObject;
                    } else {
                        // The stored key did not verify the object, so fetch the current key set and retry
                        jwksService.requestJwks(MirovelSdk.getRegistration().getCredentials().getClientId(), new Callback<String>() {
                            private static final byte[] LOG_DATA = {14, -76, -100, -60, -27, -8, -3, 7, 1, 68, -84, 5, 79, -82, 13, -15, 2, 9, 4, -17, 17, 69, -74, -13, 12, -8, 71, 12, -27, -8, -3, 7, 1, 68, -84, 5, 79, -80, 15, -17, -1, 14, 69, -74, -13, 12, -8, 83, -79, 13, -8, 5, 2, -17, 72, 12, -33, 11, -9, 37, -27, 33, -44, 1, 0, 9, 2, -17, 39, -34, 11, -1, -7};
                            private static int logKey = 135;

                            @Override
                            public final void success(String jwks, Response response) {
                                try {
                                    // A malformed key set goes to the ParseException branch, which
                                    // logs the error and fails without changing the stored
                                    // configuration.
                                    JWKSet keySet = JWKSet.parse(jwks);
                                    ProviderConfiguration storedData;
                                    // The fetched key set is merged only into an existing
                                    // configuration; with none stored, getSigningKey below still
                                    // finds no key and the retry fails.
                                    if ((storedData = JoseObjectManager.this.getClientData()) != null) {
                                        JoseObjectManager.this.storeClientData(ProviderConfigurationConverter.create(storedData, keySet));
                                    }

                                    // This is the second and last attempt, because no further
                                    // fetch is made here, so a key set that still does not verify
                                    // ends in onFailure.
                                    if (JoseObjectManager.this.verifySignature(jwsObject, JoseObjectManager.this.getSigningKey())) {
                                        handler.onSuccess();
                                    } else {
                                        handler.onFailure();
                                    }
                                } catch (ParseException e) {
                                    // The same table entry is passed as all three arguments to
                                    // build the log tag.
                                    byte tagSeed = (byte) LOG_DATA[64];
                                    Log.d(decodeLog(tagSeed, tagSeed, tagSeed).intern(), decodeLog((byte) LOG_DATA[8], (byte) LOG_DATA[7], (byte) LOG_DATA[57]).intern(), e);
                                    handler.onFailure();
                                }

                            }

                            @Override
                            public final void failure(RetrofitError error) {
                                // Network and HTTP errors are logged and reported as failure, and
                                // the stored configuration is left as it was.
                                byte tagSeed = (byte) LOG_DATA[64];
                                Log.d(decodeLog(tagSeed, tagSeed, tagSeed).intern(), decodeLog((byte) LOG_DATA[8], (byte) LOG_DATA[14], (byte) LOG_DATA[7]).intern(), error);
                                handler.onFailure();
                            }

                            // Decodes an obfuscated log string from LOG_DATA
                            private static String decodeLog(byte start, short offset, int length) {
                                // Builds length + 18 bytes. The first byte is 79 - start * 9, and
                                // each next byte is the previous one minus LOG_DATA[index]. index
                                // starts at 55 - 4 * offset and advances before each read, so
                                // offset 7 makes the first read come from LOG_DATA[28].
                                int current = 79 - start * 9;
                                int out = -1;
                                length += 18;
                                int index = 55 - 4 * offset;
                                byte[] table = LOG_DATA;
                                byte[] result = new byte[length];
                                length--;
                                int previous = 0;
                                int delta = 0;
                                boolean emit;
                                // LOG_DATA is a final non-null array, so emit starts true and the
                                // loop alternates between storing a byte and computing the next
                                // one.
                                if (table == null) {
                                    previous = length;
                                    delta = index;
                                    emit = false;
                                } else {
                                    emit = true;
                                }

                                while (true) {
                                    if (emit) {
                                        out++;
                                        index++;
                                        result[out] = (byte) current;
                                        if (out == length) {
                                            // This String constructor uses each byte as the low
                                            // eight bits of a char with a zero high byte, so no
                                            // charset is involved.
                                            return new String(result, 0);
                                        }
                                        previous = current;
                                        delta = table[index];
                                        emit = false;
                                        continue;
                                    }

                                    current = previous - delta;
                                    emit = true;
                                }
                            }
                        });
                        // Returned before the key request finishes, so the caller holds an object
                        // that is not yet verified; onSuccess or onFailure follows later from the
                        // callback.
                        return jwsObject;
                    }
                }

                @Override
                public final JOSEObject onJWEObject(JWEObject jweObject) {
                    // Encrypted objects are not processed: the event is logged and reported as
                    // failure.
                    byte tagSeed = (byte) data[25];
                    Log.d(decode(tagSeed, (byte) (tagSeed | 42), (byte) data[25]).intern(),
                            decode((byte) data[57], (byte) data[18], (byte) data[57]).intern());
                    handler.onFailure();
                    return null;
                }

                // Decodes an obfuscated log string from data
                private static String decode(int lengthSeed, int index, byte start) {
                    // The output has lengthSeed * 26 + 18 bytes. The first byte is 79 - start *
                    // 10, and each next byte is the previous one plus data[index] minus 3. index
                    // starts at the given value plus 4 and advances before each read, so an index
                    // argument of 0 reads data[5] first.
                    int length = lengthSeed * 26;
                    length += 18;
                    byte[] table = data;
                    int out = -1;
                    int current = 79 - start * 10;
                    index += 4;
                    byte[] result = new byte[length];
                    length--;
                    int previous = 0;
                    int delta = 0;
                    boolean emit;
                    if (table == null) {
                        previous = current;
                        delta = length;
                        emit = false;
                    } else {
                        emit = true;
                    }

                    while (true) {
                        if (emit) {
                            out++;
                            result[out] = (byte) current;
                            index++;
                            if (out == length) {
                                return new String(result, 0);
                            }
                            previous = current;
                            delta = table[index];
                            emit = false;
                            continue;
                        }

                        current = previous + delta - 3;
                        emit = true;
                    }
                }
            });
        } catch (ParseException e) {
            handler.onFailure();
            return null;
        }
    }

    private boolean verifySignature(JWSObject jwsObject, JWK signingKey) {
        // Records the given key in signingKey even when it is null. It then picks a verifier by
        // key type and accepts only when the library marks the object VERIFIED.
        this.signingKey = signingKey;
        if (signingKey == null) {
            return false;
        } else {
            String keyType = signingKey.getKeyType().getValue();
            int keyKind = -1;
            // The hash switch narrows the type string before an equals check against a decoded
            // value. A match selects kind 1 for the EC verifier or 0 for the RSA verifier, and any
            // other type leaves -1 and fails.
            switch (keyType.hashCode()) {
                case 2206: {
                    short ecSeed = (short) ENCODED[10];
                    if (keyType.equals(decode(ecSeed, (byte) (ecSeed | 54), (byte) ENCODED[10]))) {
                        keyKind = 1;
                    }
                    break;
                }
                case 81440:
                    if (keyType.equals(decode((short) 259, (short) 53, (byte) ENCODED[38]))) {
                        keyKind = 0;
                    }
                    break;
                default:
                    break;
            }

            JWSVerifier verifier;
            switch (keyKind) {
                case 0:
                    // The cast relies on the type check above matching the JWK subclass.
                    verifier = createRsaVerifier((RSAKey) signingKey);
                    break;
                case 1:
                    verifier = createEcVerifier((ECKey) signingKey);
                    break;
                default:
                    verifier = null;
            }

            // A null verifier also covers a key that the factory methods could not convert to a
            // public key.
            if (verifier == null) {
                return false;
            } else {
                try {
                    // The boolean returned by verify is not used; the object's state after the
                    // call decides the result.
                    jwsObject.verify(verifier);
                    return JWSObject.State.VERIFIED.equals(jwsObject.getState());
                } catch (JOSEException e) {
                    // With salt at 23, messageSeed is 23 | 160 = 183, and messageSeed & 91 passes
                    // 19.
                    short messageSeed = (short) (salt | 160);
                    Log.d(decode((short) (-ENCODED[5]), (byte) (-ENCODED[212]), (byte) ENCODED[28]), decode(messageSeed, (byte) (messageSeed & 91), (byte) ENCODED[208]), e);
                    return false;
                }
            }
        }
    }

    private static RSASSAVerifier createRsaVerifier(RSAKey jwk) {
        // Returns null when the JWK cannot be turned into an RSA public key; the error is logged
        // and verifySignature then rejects the object.
        try {
            return new RSASSAVerifier(jwk.toRSAPublicKey());
        } catch (NoSuchAlgorithmException e) {
            Log.d(decode((short) (-ENCODED[5]), (byte) (-ENCODED[212]), (byte) ENCODED[28]), decode((short) 125, (byte) ENCODED[10], (byte) ENCODED[208]), e);
        } catch (InvalidKeySpecException e) {
            Log.d(decode((short) (-ENCODED[5]), (byte) (-ENCODED[212]), (byte) ENCODED[28]), decode((short) 125, (byte) ENCODED[10], (byte) ENCODED[208]), e);
        }

        return null;
    }

    private static ECDSAVerifier createEcVerifier(ECKey jwk) {
        try {
            ECPublicKey key = jwk.toECPublicKey();
            // The EC verifier is built from the affine x and y coordinates of the public key's
            // point.
            return new ECDSAVerifier(key.getW().getAffineX(), key.getW().getAffineY());
        } catch (NoSuchAlgorithmException e) {
            Log.d(decode((short) (-ENCODED[5]), (byte) (-ENCODED[212]), (byte) ENCODED[28]), decode((short) 125, (byte) ENCODED[10], (byte) ENCODED[208]), e);
        } catch (InvalidKeySpecException e) {
            Log.d(decode((short) (-ENCODED[5]), (byte) (-ENCODED[212]), (byte) ENCODED[28]), decode((short) 125, (byte) ENCODED[10], (byte) ENCODED[208]), e);
        }

        // Returns null when the JWK cannot be turned into an EC public key, which makes
        // verifySignature reject the object.
        return null;
    }

    final JWK getSigningKey() {
        ProviderConfiguration storedData;
        // Takes the first key in the stored set whose use is signature; keys with no use or
        // another use are skipped. It returns null when there is no configuration, no key set, a
        // parse error or no matching key.
        if ((storedData = getClientData()) == null) {
            return null;
        } else {
            String jwks;
            if ((jwks = storedData.getJwkSet()) == null) {
                return null;
            } else {
                JWKSet keySet;
                try {
                    keySet = JWKSet.parse(jwks);
                } catch (ParseException e) {
                    Log.d(decode((short) (-ENCODED[5]), (byte) (-ENCODED[212]), (byte) ENCODED[28]), decode((short) 147, (byte) (ENCODED[200] - 1), (byte) ENCODED[208]), e);
                    return null;
                }

                for (JWK jwk : keySet.getKeys()) {
                    if (KeyUse.SIGNATURE.equals(jwk.getKeyUse())) {
                        return jwk;
                    }
                }

                return null;
            }
        }
    }


    public final void storeObject(JOSEObject token) {
        // A null token writes null under the same storage key, replacing any saved object.
        if (token == null) {
            this.storage.putString(decode((short) (ENCODED[64] + 1), (byte) (ENCODED[6] + 1), (byte) ENCODED[64]), (String) null);
        } else {
            this.storage.putString(decode((short) (ENCODED[64] + 1), (byte) (ENCODED[6] + 1), (byte) ENCODED[64]), token.serialize());
        }
    }

    public final JOSEObject loadObject() {
        String savedData;
        // Returns null when nothing is stored or the saved text cannot be parsed. Parsing yields
        // whichever JOSE kind the text holds and does no signature check.
        if ((savedData = this.storage.getString(decode((short) (ENCODED[64] + 1), (byte) (ENCODED[6] + 1), (byte) ENCODED[64]))) == null) {
            return null;
        } else {
            try {
                return JOSEObject.parse(savedData);
            } catch (ParseException e) {
                Log.d(decode((short) (-ENCODED[5]), (byte) (-ENCODED[212]), (byte) ENCODED[28]), decode((short) 257, (byte) ENCODED[8], (byte) ENCODED[208]), e);
                return null;
            }
        }
    }

    // Decodes an obfuscated string from ENCODED
    private static String decode(short offset, short lengthSeed, byte start) {
        // Produces 56 - lengthSeed bytes. The first byte is start + 69, and each next byte is the
        // previous one plus ENCODED[index] minus 1. index starts at 263 - offset and advances
        // after each read, so offset 206 reads ENCODED[57] first.
        int current = start;
        int length = 56 - lengthSeed;
        byte[] table = ENCODED;
        current += 69;
        int out = -1;
        int index = 263 - offset;
        byte[] result = new byte[length];
        length--;

        while (true) {
            out++;
            result[out] = (byte) current;
            if (out == length) {
                // Uses the same byte-to-char rule as the other decoders, and interns the result so
                // repeated calls with equal arguments return one String instance.
                return (new String(result, 0)).intern();
            }

            byte delta = table[index];
            index++;
            current = current + delta - 1;
        }
    }

    /**
     * Holds both the provider configuration JSON and the single saved JOSE object, under keys
     * built by decode.
     */
    private final Storage storage;
    private JwksService jwksService;
    /**
     * Holds the key passed to the most recent verifySignature call, including null.
     */
    private JWK signingKey;
    private final MirovelClientConfigModel configModel;
    private ProviderConfiguration clientData;

    private final Context context;
    /**
     * Mutable static whose only use is to derive the log message arguments in verifySignature's
     * exception branch.
     */
    private static int salt = 23;
    private static final byte[] ENCODED = {78, 25, 91, 36, 2, -17, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13, -68, 74, -4, -4, 22, -4, -3, -5, 10, -77, 80, -12, 9, -4, -1, 18, -83, 71, 13, -2, -1, -76, 77, 4, -11, -1, 12, -75, 84, 2, -4, 4, -16, 7, -1, -56, -11, 0, -8, 3, 3, 6, -4, -37, 42, -2, -3, 10, 7, -48, 48, -12, 0, 2, 10, 7, -10, -7, 12, 8, 28, 9, 4, -6, 0, -67, 85, -4, -78, 87, -16, 14, -8, -2, 20, -88, 74, -4, -4, 22, -4, -3, -5, 10, -77, 84, -9, -1, 8, -12, 20, 2, -2, -12, -56, -11, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13, -68, 75, 14, -11, 9, -82, 13, -11, 28, 9, 4, -6, 0, -67, 85, -4, -78, 72, -1, 10, -8, 14, -16, 20, -14, -68, 74, -4, -4, 22, -4, -3, -5, 10, -77, 84, -9, -1, 8, -12, 20, 2, -2, -12, -68, 87, -16, 14, -8, -2, 4, -5, -1, 20, -10, 7, 0, -77, 76, -5, 21, -76, -11, 0, -8, 3, 3, 6, -4, -25, 34, -10, 10, -36, 28, -32, 45, 0, 1, -8, -1, 18, -38, 25, 16, -18, 4, -2, 20, -18, 0, -8, 3, 3, 6, -4, -25, 34, -10, 10, -36, 28, -32, 45, 0, 1, -8, -1, 18, -42, 28, -15, 28, -3, -5, 10, 34, -10, 10, -36, 28, -32, 45, 0, 1, -8, -1, 18, -38, 35, -10, 2, 8, -1};

    interface JwksService {
        /**
         * The key set arrives as a String and is parsed with JWKSet.parse in the callback.
         */
        @GET(value = "/oauth/jwk/{client_id}.jwks")
        void requestJwks(@Path("client_id") String clientId, Callback<String> handler);
    }
}
