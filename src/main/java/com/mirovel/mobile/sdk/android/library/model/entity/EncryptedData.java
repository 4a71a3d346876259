/*
 * Stores ciphertext, IV and salt as Base64 text without line breaks, plus an iteration count, so
 * Gson writes them as plain JSON values; each getter decodes the text back into a new byte array.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

public final class EncryptedData {

  @SerializedName("value")
  private final String value;
  @SerializedName("iv")
  private final String iv;
  @SerializedName("salt")
  private final String salt;
  @SerializedName("iterations")
  private final int iterations;

  /**
   * Arrays are encoded at once, so later changes to the caller's arrays do not affect stored
   * values.
   */
  public EncryptedData(final byte[] data, final byte[] iv, final byte[] salt, final int iterations) {
    this.value = Base64.encodeToString(data, Base64.NO_WRAP);
    this.iv = Base64.encodeToString(iv, Base64.NO_WRAP);
    this.salt = Base64.encodeToString(salt, Base64.NO_WRAP);
    this.iterations = iterations;
  }

  public byte[] getValue() {
    return Base64.decode(value, Base64.NO_WRAP);
  }

  public byte[] getIv() {
    return Base64.decode(iv, Base64.NO_WRAP);
  }

  public byte[] getSalt() {
    return Base64.decode(salt, Base64.NO_WRAP);
  }

  public int getIterations() {
    return iterations;
  }
}
