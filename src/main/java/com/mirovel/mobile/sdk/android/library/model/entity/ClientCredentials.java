/*
 * Holds a client id, client secret and boolean flag under the JSON keys given, set once through
 * the constructor and read through getters; the class is left open so DiscoveryConfiguration can
 * extend it and inherit these three keys.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class ClientCredentials {

  @SerializedName("client_id")
  private String clientId;

  @SerializedName("client_secret")
  private String clientSecret;

  @SerializedName("client_secret_encryption")
  private boolean clientSecretEncryption;

  public ClientCredentials(final String clientId, final String clientSecret, final boolean clientSecretEncryption) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.clientSecretEncryption = clientSecretEncryption;
  }

  public final String getClientId() {
    return clientId;
  }

  public final String getClientSecret() {
    return clientSecret;
  }

  public final boolean isClientSecretEncryption() {
    return clientSecretEncryption;
  }
}
