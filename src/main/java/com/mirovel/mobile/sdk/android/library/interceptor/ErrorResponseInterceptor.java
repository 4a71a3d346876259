package com.mirovel.mobile.sdk.android.library.interceptor;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public final class ErrorResponseInterceptor implements Interceptor {

	private final MirovelClientConfigModel configModel;
	private final Gson gson = new Gson();
	private final EncryptionSwitch encryptionSwitch;
	private static final byte[] encodedBytes = {34, -122, -65, 114, -3, 3, 3};

	public ErrorResponseInterceptor(MirovelClientConfigModel configModel, EncryptionSwitch encryptionSwitch) {
		this.configModel = configModel;
		this.encryptionSwitch = encryptionSwitch;
	}

	@Override
	public final Response intercept(Chain chain) throws IOException {
		// While this flag holds, the call goes straight to the retry path without a plain attempt
		// first.
		if(encryptionSwitch.isEnabled()) {
			return new RetryRequestInterceptor(this.configModel).intercept(chain);
		}

		Response response = chain.proceed(chain.request());
		MediaType contentType = response.body().contentType();
		// Reading the body consumes it, so it is recreated from this string before it is returned.
		String body = response.body().string();
		boolean matchesErrorCode = false;
		
		if(response.code() == 400) {
			ErrorResponse errorResponse = null;
			try {
				errorResponse = this.gson.fromJson(body, ErrorResponse.class);
			} catch (JsonParseException e) {
				// A body that is not JSON carries no error code, as an empty one does.
			}
			if (errorResponse == null) {
				errorResponse = new ErrorResponse();
			}
			int index = 4;
			int position = 0;
			int value = 54;
			
			final byte[] localEncodedBytes = encodedBytes;
			byte[] arrayOfByte = new byte[4];
			
			// Decode the expected error code and compare it with the response's one
			while(true) {
				arrayOfByte[position] = (byte) value;
				if(++position == 4) {
					matchesErrorCode = new String(arrayOfByte, 0).intern().equals(errorResponse.getErrorCode());
					break;
				}
				
				value = value + localEncodedBytes[index] - 3;
				++index;
			}
		}

		// On a match the encrypted transport is turned on, and the request is resent through a fresh
		// RetryRequestInterceptor whose counter starts at zero.
		if(matchesErrorCode) {
			this.encryptionSwitch.enable();
			return new RetryRequestInterceptor(this.configModel).intercept(chain);
		}

		ResponseBody newResponseBody = ResponseBody.create(contentType, body);
		return response.newBuilder().body(newResponseBody).build();
	}
}
