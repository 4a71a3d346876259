/*
 * Gson target describing a transaction type with a nested PinPolicy, attempt limit, time to live,
 * random value and public key; only some fields have getters.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public final class TransactionType {

  @SerializedName("name")
  private String name;

  @SerializedName("identifier")
  private String identifier;

  @SerializedName("pin_policy")
  private PinPolicy pinPolicy;

  @SerializedName("client_id")
  private String clientId;

  @SerializedName("max_allowed_attempts")
  private int maxAllowedAttempts;

  @SerializedName("time_to_live")
  private int timeToLive;

  @SerializedName("random")
  private String random;

  @SerializedName("public_key")
  private String publicKey;

  public final PinPolicy getPinPolicy() {
    return pinPolicy;
  }

  public final int getMaxAllowedAttempts() {
    return maxAllowedAttempts;
  }

  public final String getName() {
    return name;
  }

  /**
   * maxAllowedAttempts is a primitive int, so a missing key gives 0, and zero or a negative count
   * both return false.
   */
  public final boolean hasMaxAllowedAttempts() {
    return maxAllowedAttempts > 0;
  }

  public final String getPublicKey() {
    return publicKey;
  }

  public final String getIdentifier() {
    return identifier;
  }
}
