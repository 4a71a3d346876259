package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.handlers.RegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RestAdapters;
import com.mirovel.mobile.sdk.android.library.handlers.Scope;
import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevokeHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadTokensHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.VerificationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.OAuthError;
import com.mirovel.mobile.sdk.android.library.model.entity.StringTriple;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.CryptoUtils;
import unnamed.AuthorizationHeader;
import unnamed.Storage;
import unnamed.HttpClient;
import unnamed.SecretStore;

public final class TokenManager {

	private final MirovelClientConfigModel configModel;

	private final Context context;

	private final TokenService tokenService;

	private final Storage storage;

	private final JoseObjectManager jwtProcessor;

	private JOSEObject joseObject;

	private static final byte[] data = new byte[]{94, -79, -32, 111, 6, -6, -7, 6, 3, -24, 1, 12, -16, -4, -2, 6, 3, -14, -11, 8, 4, 2,
			5, -24, 8, -6, -8, -8, 5, 8, -20, 10, 3, 14, -11, -3, 9, -16, -2, 9, -16, 11, -14, -12, 18, -8, -7, -9, 6, -10, 2,
			-48, 48, -3, -18, 5, 0, 1, -4, 2, 5, -24, 8, -6, -8, -8, 16, -16, 9, 1, -19, 11, -2, 2, 5, -24, 8, -6, -8, -8, 17, -19,
			9, -2, -14, -10, 2, -1, -8, -3, -4, 0, -1, -18, -4, -8, 5, 8, -20, 10, 3, -24, 18, 2, -12, -14, -10, -16, 17, -4, -15, 4,
			0, -12, 14, -24, -4, -8, 1, 6, -6, -7, 6, 3, -17, 49, -4, -15, -30, 31, -14, -2, 4, -4, -12, -1, -1, 2, -8, -28, 22, 2, -48,
			48, -3, -18, 5, 0, 1, -4};
	private static int offset = 20;

	TokenResponse token;

	/**
	 * Access token
	 *
	 * @return Access token
	 */
	public final String getAccessToken() {
		if (this.token != null) {
			return this.token.getAccessToken();
		}

		return null;
	}

	/**
	 * Client token
	 *
	 * @return Client token
	 */
	public final String getClientToken() {
		if (this.clientToken != null) {
			return this.clientToken.getAccessToken();
		}

		return null;
	}

	/**
	 * Returns true if a logged in user has an access token.
	 *
	 * @return true if authenticated.
	 */
	public final boolean hasAccessToken() {
		// This checks only the access token value, while isAuthenticated looks at the refresh
		// token and stored tokens.
		return this.token != null
				&& this.token.getAccessToken() != null;
	}

	/**
	 * Check whether the user is authenticated or not
	 *
	 * @return true if user is authenticated.
	 */
	public final boolean isAuthenticated() {
		// && binds tighter than ||, so this is true when the in-memory token has a refresh token
		// value or, failing that, when storage reports stored tokens. Storage is read only
		// when the first part is false.
		return this.token != null
				&& this.token.getRefreshToken() != null
				|| this.hasStoredTokens();
	}

	/**
	 * The REST service and the storage are created once here and reused for every request and PIN
	 * counter access.
	 */
	public TokenManager(final MirovelClientConfigModel configModel, final JoseObjectManager jwtProcessor, final Context context) {
		this.configModel = configModel;
		this.jwtProcessor = jwtProcessor;
		this.context = context;

		// initialize Token service
		this.tokenService = RestAdapters.getRestAdapter(configModel, HttpClient.getClient())
				.create(TokenService.class);

		// initialize new storage
		this.storage = new Storage(context, decode((short) data[56], (byte) data[20], (byte) data[4]));
	}

	/**
	 * Finalize authentication by exchanging the authorization code for a
	 * token.
	 *
	 * @param coreParameters Grant type, code and redirect URI of the request
	 * @param authParameters Client credentials used for the authorization
	 * header
	 * @param requestHandler Callback for handling the result
	 */
	public final void requestTokenWithCode(final StringTriple coreParameters, final ClientCredentials authParameters, final TokenRequestHandler requestHandler) {
		// get the client credentials from authentication
		final String authorizationHeader = new AuthorizationHeader().setPrefix(authParameters.getClientId())
				.setSuffix(authParameters.getClientSecret())
				.build();

		// request token with code
		this.tokenService.requestToken(authorizationHeader, coreParameters.getFirst(), coreParameters.getThird(), coreParameters.getSecond(), new Callback<TokenResponse>() {
			@Override
			public final void success(final TokenResponse token, final Response response) {
				// if success, save token.
				TokenManager.this.token = token;

				// if id token is present, we need to process it first.
				if (TokenManager.this.token.getIdToken() != null) {
					// The handler is notified from inside these callbacks before the id token is
					// stripped, so it still sees the token with its id token. Both outcomes then
					// rebuild the token with its id token set to null.
					final JOSEObject object = TokenManager.this.jwtProcessor.parse(TokenManager.this.token.getIdToken(), new VerificationHandler() {
						@Override
						public void onSuccess() {
							// success, wrap up this request
							requestHandler.requestSuccess();

							// remove the id token from the authorization
							// response
							TokenManager.this.token = new TokenResponse(TokenManager.this.token.getTokenType(), TokenManager.this.token.getAccessToken(), TokenManager.this.token.getRefreshToken(),
									TokenManager.this.token.getExpiresIn(), null);
						}

						@Override
						public void onFailure() {
							// error, wrap up this request
							requestHandler.requestError();

							// remove the id token from the authorization
							// response
							TokenManager.this.token = new TokenResponse(TokenManager.this.token.getTokenType(), TokenManager.this.token.getAccessToken(), TokenManager.this.token.getRefreshToken(),
									TokenManager.this.token.getExpiresIn(), null);
						}
					});

					// store the JOSE object for later use
					TokenManager.this.joseObject = object;

					// hand the object to the processor
					TokenManager.this.jwtProcessor.storeObject(object);
				} else {
					requestHandler.requestSuccess();
				}
			}

			@Override
			public final void failure(final RetrofitError retrofitError) {
				TokenManager.this.requestFailure(retrofitError, requestHandler);
			}
		});
	}

	/**
	 * Refresh the access token
	 *
	 * @param clientCredentials Authorization part for the client (http
	 * authorization)
	 * @param grantType Grant type sent with the stored refresh token
	 */
	public final void refreshAccessToken(final ClientCredentials clientCredentials, final String grantType, final TokenRequestHandler requestHandler) {
		final String authorizationHeader = new AuthorizationHeader().setPrefix(clientCredentials.getClientId())
				.setSuffix(clientCredentials.getClientSecret())
				.build();

		// This needs a non-null token, because its refresh token is sent as the refresh_token field.
		// Calling it with no token throws NullPointerException before any request is made.
		this.tokenService.requestToken(authorizationHeader, grantType, this.token.getRefreshToken(), new Callback<TokenResponse>() {
			@Override
			public final void success(final TokenResponse token, final Response response) {
				MirovelSdk.getTokenManager().resetPinFailures();
				TokenManager.this.token = token;
				requestHandler.requestSuccess();
			}

			@Override
			public final void failure(final RetrofitError retrofitError) {
				// invalidate the token
				TokenManager.this.token = null;

				TokenManager.this.requestFailure(retrofitError, requestHandler);
			}
		});
	}

	/**
	 * Revoke client tokens
	 *
	 * @param clientCredentials Credentials of the client
	 * @param requestHandler Callback for handling the result
	 */
	public final void revokeClientTokens(final ClientCredentials clientCredentials, final RevokeHandler requestHandler) {

		// clear Tokens
		this.clearTokens();
		this.clientToken = null;

		// get the client credentials from authorization
		final String authorizationHeader = new AuthorizationHeader().setPrefix(clientCredentials.getClientId())
				.setSuffix(clientCredentials.getClientSecret())
				.build();

		// Local tokens are cleared before the request is sent, and both success and failure report
		// requestSuccess. The caller therefore always sees the revocation as done.
		this.tokenService.requestRevokeClientTokens(authorizationHeader, decode(100, (byte) data[80], (byte) data[80]), new Callback<Response>() {

			@Override
			public final void success(final Response result, final Response response) {
				requestHandler.requestSuccess();
			}

			@Override
			public final void failure(final RetrofitError retrofitError) {
				requestHandler.requestSuccess();
			}
		});
	}

	/**
	 * User logout
	 *
	 * @param clientCredentials Credentials of the client
	 * @param tokenType Token type hint sent with the revocation
	 */
	public final void revokeAccessToken(final ClientCredentials clientCredentials, final String tokenType, final RevokeHandler requestHandler) {
		// Read before the token is rebuilt without its access token, because this old value is
		// what the revoke request sends.
		final String accessToken = (this.token != null) ? this.token.getAccessToken() : null;

		this.clientToken = null;

		// drop the access token, keep the refresh token unless the hint matches
		if (this.token != null) {
			this.token = new com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse(this.token.getTokenType(), null, decode(96, (byte) data[36], (byte) data[8]).equals(tokenType) ? null : this.token.getRefreshToken(),
					this.token.getExpiresIn(), null);
		}

		// clear refresh token on revoke
		this.clearRefreshToken();

		MirovelSdk.getSession().clear();

		// get the client credentials from the authorization data
		final String authorizationHeader = new AuthorizationHeader().setPrefix(clientCredentials.getClientId())
				.setSuffix(clientCredentials.getClientSecret())
				.build();

		this.tokenService.requestRevoke(authorizationHeader, accessToken, tokenType, new Callback<Response>() {
			@Override
			public final void success(final Response result, final Response response) {
				requestHandler.requestSuccess();
			}

			@Override
			public final void failure(final RetrofitError retrofitError) {
				requestHandler.requestError();
			}
		});
	}

	/**
	 * Clear refresh token
	 */
	private void clearRefreshToken() {
		if (this.token == null) {
			return;
		}

		// The token is replaced, not changed in place. Only the third field, the refresh token
		// value, becomes null.
		this.token = new TokenResponse(this.token.getTokenType(), this.token.getAccessToken(), null, this.token.getExpiresIn(), this.token.getIdToken());
	}

	/**
	 * Clear all tokens
	 */
	final void clearTokens() {
		// The in-memory token is dropped even if clearing the account store fails. PIN failures
		// are reset only after the store clears without error, and errors are logged, not thrown.
		this.token = null;

		final SecretStore accountStore = new SecretStore(this.context);
		try {
			accountStore.remove();
			this.resetPinFailures();
		} catch (final Exception ex) {
			String tag = decode((short) data[36], (byte) data[11], (byte) 38);
			Log.e(tag, ex.getMessage(), ex);
		}
	}

	/**
	 * Save the refresh token, protected by the PIN.
	 *
	 * @param pinCode PIN code of user
	 */
	public final void saveTokens(final char[] pinCode, final StorageHandler handler) {
		try {
			// encrypt and save refresh token
			final SecretStore accountStore = new SecretStore(this.context);
			// This needs a non-null token. The refresh token is removed from memory only after it
			// has been written to the store.
			accountStore.writeSecret(pinCode, this.token.getRefreshToken());
			this.clearRefreshToken();

			// clear pin and reset PIN failures
			CryptoUtils.wipe(pinCode);
			this.resetPinFailures();

			// storageSuccess runs inside the try, so an exception thrown from it also triggers
			// storageError.
			handler.storageSuccess();
		} catch (final Exception ex) {
			String tag = decode((short) data[36], (byte) data[11], (byte) 38);
			Log.e(tag, ex.getMessage(), ex);
			handler.storageError();
		}
	}

	/**
	 * Read tokens from storage
	 *
	 * @param pinCode PIN code of user
	 * @param readTokenHandler Callback for handling the result
	 */
	public final void readTokens(final char[] pinCode, final ReadTokensHandler readTokenHandler) {
		try {
			// read refresh token
			final SecretStore accountStore = new SecretStore(this.context);

			// Any exception from the store goes to readException, and readSuccess is not called
			// then. The refresh token read is held for refreshAccessToken.
			final String refreshToken = accountStore.readSecret(pinCode);
			this.token = this.token == null ? new TokenResponse(null, null, refreshToken, 0, null)
					: new TokenResponse(this.token.getTokenType(), this.token.getAccessToken(), refreshToken, this.token.getExpiresIn(), this.token.getIdToken());
			readTokenHandler.readSuccess(refreshToken);
		} catch (final Exception e) {
			readTokenHandler.readException(e);
		}
	}

	/**
	 * Check if account has a refresh token saved on the device
	 *
	 * @return True if tokens are stored
	 */
	public final boolean hasStoredTokens() {
		try {
			final SecretStore accountStore = new SecretStore(this.context);

			// Storage errors are logged and reported as false, so isAuthenticated does not throw
			// because of them.
			return accountStore.exists();
		} catch (final Exception ex) {
			String tag = decode((short) data[36], (byte) data[11], (byte) 38);
			Log.e(tag, ex.getMessage(), ex);

			return false;
		}
	}

	/**
	 * Register PIN failure attempt
	 *
	 * @return True if user can try another time
	 */
	private boolean registerPinFailure() {
		// offset is never changed in this class, so offset | 0x40 is always 84 and every PIN
		// counter access uses the same key.
		String pinKey = decode((short) (offset | 0x40), (byte) data[41], (byte) data[22]);
		Integer pinFailures = this.storage.getInt(pinKey, 0);
		pinFailures = pinFailures + 1;

		try {
			String pinKeyNumberOfFailures = decode((short) (offset | 0x40), (byte) data[41], (byte) data[22]);
			this.storage.putInt(pinKeyNumberOfFailures, pinFailures);
		} catch (final Exception ex) {
			String tag = decode((short) data[36], (byte) data[11], (byte) 38);
			Log.e(tag, ex.getMessage(), ex);
			return false;
		}

		// Example with a maximum of 3: the count goes 1, 2, 3 and the results are true, true,
		// false, so the third bad PIN leads the caller to clear tokens. If the new count cannot be
		// written, false is returned, so the caller clears tokens rather than allowing an
		// uncounted attempt.
		return pinFailures < this.configModel.getMaxPinFailures();
	}

	/**
	 * Reset PIN failures
	 */
	public final void resetPinFailures() {
		try {
			String pinKeyNumberOfFailures = decode((short) (offset | 0x40), (byte) data[41], (byte) data[22]);
			this.storage.putInt(pinKeyNumberOfFailures, 0);
		} catch (final Exception e) {
			String tag = decode((short) data[36], (byte) data[11], (byte) 38);
			Log.e(tag, e.getMessage(), e);
		}
	}

	/** Client token response */
	private TokenResponse clientToken;

	/**
	 * Request client token
	 *
	 * @param requestedScope Aimed scope for the client token
	 */
	public final void requestClientToken(final String[] requestedScope, final TokenRequestHandler credentialsHandler) {

		// client credentials grant type always has the same string
		final String grantType = decode(129, (byte) data[20], (byte) data[44]);

		// we need to make sure that we have valid authentication client
		if (MirovelSdk.getRegistration().needsRegistration()) {
			// When needsRegistration() is true, the client is registered first and the fetch runs from
			// registrationSuccess. Every registration error goes to the handler, and no token is
			// fetched.
			MirovelSdk.getRegistration().register(new RegistrationHandler() {
				@Override
				public final void registrationSuccess() {
					TokenManager.this.fetchClientToken(grantType, requestedScope, credentialsHandler);
				}

				@Override
				public final void registrationErrorInvalidApplication() {
					credentialsHandler.requestErrorInvalidApplication();
				}

				@Override
				public final void registrationError() {
					credentialsHandler.requestError();
				}

				@Override
				public final void registrationErrorBadRequest() {
					credentialsHandler.requestError();
				}
			});

			// Returning here keeps the fetch from running a second time after registration.
			return;
		}

		this.fetchClientToken(grantType, requestedScope, credentialsHandler);
	}

	/**
	 * Used inside the request client token
	 *
	 * @param grantType Grant type
	 * @param requestedScope Aimed scope for the client token
	 */
	private void fetchClientToken(final String grantType, final String[] requestedScope, final TokenRequestHandler credentialsHandler) {
		final ClientCredentials credentials = MirovelSdk.getRegistration().getCredentials();
		final String authorizationHeader = new AuthorizationHeader().setPrefix(credentials.getClientId()).setSuffix(credentials.getClientSecret()).build();
		final String scope = Scope.join(requestedScope);

		this.tokenService.requestClientToken(authorizationHeader, grantType, scope, new Callback<TokenResponse>() {

			@Override
			public final void success(final TokenResponse token, final Response response) {
				// The client token is replaced only on success. A failed request leaves the
				// previous client token in place.
				TokenManager.this.clientToken = token;
				credentialsHandler.requestSuccess();
			}

			@Override
			public final void failure(final RetrofitError retrofitError) {
				TokenManager.this.requestFailure(retrofitError, credentialsHandler);
			}
		});
	}

	private void requestFailure(final RetrofitError retrofitError, final TokenRequestHandler requestHandler) {
		// null check
		if (retrofitError == null || retrofitError.getResponse() == null) {
			requestHandler.requestError();
			return;
		}

		// We expect certain errors thrown in the body, we need to check them
		switch (retrofitError.getResponse().getStatus()) {
			case 400:
				// try to handle per error body type
				OAuthError error = null;
				try {
					error = (OAuthError) retrofitError.getBodyAs(OAuthError.class);
				} catch (RuntimeException e) {
					// a body that is not JSON can't be read either
				}
				// If no error body can be read, the code falls through to the generic requestError
				// below.
				if (error == null) {
					break;
				}

				// Each known code is the receiver of equals, so a null error code matches nothing
				// and ends in requestError.
				if (decode(74, (byte) -data[6], (byte) data[11]).equals(error.getError())) {
					requestHandler.requestErrorInvalidRequest();
				} else if (decode((short) (data[3] + 1), (byte) data[36], (byte) data[11]).equals(error.getError())) {
					// reduct one pin try and check if user is still able to try
					if (this.registerPinFailure()) {
						// Read again after registerPinFailure has stored the incremented count.
						final String pinKeyNumberOfFailures = decode((short) (offset | 0x40), (byte) data[41], (byte) data[22]);
						final int numberOfFailures = this.storage.getInt(pinKeyNumberOfFailures, 0);

						// Remaining tries are the maximum minus the stored count. With a maximum
						// of 3 and one failure just recorded, this reports 2.
						requestHandler.requestErrorInvalidGrant(this.configModel.getMaxPinFailures() - numberOfFailures);
					} else {
						// clear all tokens
						this.clearTokens();
						requestHandler.requestErrorTooManyPinFailures();
					}
				} else if (decode(27, (byte) data[8], (byte) data[56]).equals(error.getError())) {
					requestHandler.requestErrorUnauthorizedClient();
				} else if (decode((short) (offset | 0x28), (byte) data[36], (byte) data[11]).equals(error.getError())) {
					requestHandler.requestErrorInvalidScope();
				} else if (decode((short) data[52], (byte) data[56], (byte) data[56]).equals(error.getError())) {
					requestHandler.requestErrorInvalidGrantType();
				} else {
					requestHandler.requestError();
				}

				return;

			case 401:
				requestHandler.requestErrorNotAuthenticated();
				return;
			// Any other status ends in the generic error, as does a 400 without a readable body.
			default:
				break;
		}

		// we have no other options, just call request.error()
		requestHandler.requestError();
	}

	/**
	 * Token endpoints
	 */
	interface TokenService {
		/**
		 * These calls return void and take a Callback, so Retrofit runs them asynchronously and
		 * reports through success or failure.
		 */
		@POST("/oauth/revoke")
		@FormUrlEncoded
		void requestRevoke(@Header("Authorization") String token, @Field("token") String accesToken, @Field("token_type_hint") String tokenHintType,
				Callback<Response> callback);

		@POST("/oauth/revoke/client")
		@FormUrlEncoded
		void requestRevokeClientTokens(@Header("Authorization") String token, @Field("dummy") String key, Callback<Response> callback);

		/**
		 * Request authorization token using refresh token
		 */
		@POST("/oauth/token")
		@FormUrlEncoded
		void requestToken(@Header("Authorization") String token, @Field("grant_type") String grantType,
				@Field("refresh_token") String refreshToken, Callback<TokenResponse> authorizationTokenCallback);

		/**
		 * Request authorization token using authorization code
		 */
		@POST("/oauth/token")
		@FormUrlEncoded
		void requestToken(@Header("Authorization") String token, @Field("grant_type") String grantType, @Field("code") String tokenCode,
				@Field("redirect_uri") String redirectUri, Callback<TokenResponse> authorizationTokenCallback);

		/**
		 * Request client token
		 */
		@POST("/oauth/token")
		@FormUrlEncoded
		void requestClientToken(@Header("Authorization") String token, @Field("grant_type") String grantType, @Field("scope") String scope,
				Callback<TokenResponse> authorizationTokenCallback);

	}

    /*
     * StringDecryption
     */

    @SuppressWarnings("all")

	private static String decode(int i, short s, byte b) {
		// Builds a string of 22 - s characters. The first character code is 117 - b, and each
		// later one adds data[index] + 3 to the previous one, reading data upward from index 133 -
		// i. s must be below 22 and the reads must stay inside data, or an array exception is
		// thrown.
		int position = -1;
		int length = 22 - s;
		int value = 117 - b;
		int index = 133 - i;
		byte[] bArr = data;
		byte[] dst = new byte[length];
		length--;
		while (true) {
			position++;
			// The byte cast keeps only the low 8 bits of the running value, so sums past the byte
			// range wrap.
			dst[position] = (byte) value;
			if (position == length) {
				// With a high byte of 0, each char is its byte read as unsigned, 0 to 255.
				// intern() makes repeated decodes with the same arguments return one shared
				// instance.
				return new String(dst, 0).intern();
			}
			value = value + bArr[index] + 3;
			index++;
		}
	}
}
