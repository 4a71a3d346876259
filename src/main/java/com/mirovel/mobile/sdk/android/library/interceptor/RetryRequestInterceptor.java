/*
 * Encrypts each request with RequestSigner and decrypts successful responses, first running a
 * session key agreement whenever the session holds no key. retryCount counts the key agreements
 * made by this instance. A 410 clears the session and re-enters intercept, which agrees a new key
 * and counts it. Once three agreements have been counted, any failure throws an IOException and
 * resets the counter, and failures other than 410 throw at once.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.MirovelSdk;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.GeneralSecurityException;

import unnamed.RequestSigner;
import unnamed.SessionKeyAgreement;

public final class RetryRequestInterceptor implements Interceptor {
	
	/**
	 * Reset to zero after each success and whenever the retry limit throws, so an instance can be
	 * reused for later calls.
	 */
	private int retryCount = 0;
	private final RequestSigner requestSigner;
	private final SessionKeyAgreement keyAgreement;
	private static final byte[] encodedBytes = {10, -45, -86, 4, -23, -4, 1, 11, 5, 72, -80, 9, 83, -63, -8, 6, 4, -4, 11, 9, 10, 6, -15, 19, 73, -83, 18, -7, 16, 76, -62, 5, 2, -4, 10, -5, 14, 72, -69, -1, 12, -8, 21, -14, 3, 6, 1, 22, -13, 3, 7, 17, 47, -30, -27, 13, 2, 2, -1, 9, 64, -24, -41, -23, -4, 1, 11, 5, 72, -80, 9, 83, -63, -11, 17, 8, -15, 19, 73, -61, 69, -68, 11, -9, 14, -11, 15, 11, -6, 10};

	public RetryRequestInterceptor(MirovelClientConfigModel configModel) {
		this.keyAgreement = new SessionKeyAgreement(configModel);
		this.requestSigner = new RequestSigner(configModel.getBaseUrl());
	}

	@Override
	public final Response intercept(Chain chain) throws IOException {
		if(MirovelSdk.getSession().hasNoKey()) {
			++this.retryCount;
			this.keyAgreement.agree(chain);
		}

		return this.doIntercept(chain);
	}

	private Response doIntercept(Chain chain) throws IOException {
		try {
			Request request = chain.request();
			Request newRequest = this.requestSigner.encrypt(request);
			Response response = chain.proceed(newRequest);

			byte i = (byte)(encodedBytes[6]);
			byte j = (byte)(encodedBytes[7]);

			// Fails on an error status or when the expected header is missing or empty
			if(response.code() >= 400 || this.hasEmptyHeader(response, decode(37, i, j).intern())) {
				// Checked before the 410 branch, so once three agreements have been counted even a
				// 410 throws instead of retrying.
				if(this.retryCount >= 3) {
					this.retryCount = 0;

					i = (byte)(encodedBytes[42]);
					j = (byte)(encodedBytes[6] - 1);
					String message = decode(i, j, j).intern();
					throw new IOException(message);
				} else {
					if(response.code() == 410) {
						MirovelSdk.getSession().clear();
						// Because clear empties the session, hasNoKey is true on re-entry, so this
						// call runs a fresh key agreement and raises retryCount.
						return this.intercept(chain);
					} else {
						i = (byte)(encodedBytes[6] - 1);
						j = (byte)(i);
						byte k = (byte)(i | 59);
						String message = decode(i, j, k);
						throw new IOException(message.intern());
					}
				}
			} else {
				this.retryCount = 0;
				// Decryption is given the original request from the chain, not the encrypted one
				// that was sent.
				return this.requestSigner.decrypt(response, chain.request());
			}
		} catch (GeneralSecurityException e) {
			// Wrapped because Interceptor.intercept may only throw IOException.
			throw new IOException(e);
		}
	}

	private boolean hasEmptyHeader(Response response, String header) {
		// A header that is present but empty counts the same as one that is absent.
		return response.header(header) == null || ("").equals(response.header(header));
	}

	// Rebuilds an obfuscated string from the encoded byte table.
	private static String decode(int start, int seed, short offset) {
		// The output length is 49 minus start, for example 12 bytes when start is 37, so start
		// must be below 49. The first byte is 70 plus 18 times seed. Each later byte subtracts the
		// next table entry and adds 4, and table reads begin at index 63 minus offset.
		int index = 62 - offset;
		byte[] table = encodedBytes;
		int length = 49 - start;
		byte[] result = new byte[length];
		int value = 70 + (seed * 18);
		int position = 0;
		int last = length - 1;
		index++;
		while (true) {
			result[position] = (byte) value;
			if (position == last) {
				break;
			}
			position++;
			value = (value - table[index]) + 4;
			index++;
		}
		return new String(result, 0);
	}
}
