/*
 * Gson target for a discovery document that adds issuer, endpoints, ID-token algorithm names,
 * secret expiry, key-set URI and response types to the keys inherited from ClientCredentials.
 * ProviderConfigurationConverter copies the issuer, the three algorithm fields and jwksUri through
 * the getters.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public final class DiscoveryConfiguration extends ClientCredentials {

  @SerializedName("issuer")
  private String issuer;

  @SerializedName("authorization_endpoint")
  private String authorizationEndpoint;

  @SerializedName("token_endpoint")
  private String tokenEndpoint;

  @SerializedName("id_token_signed_response_alg")
  private String idTokenSignedResponseAlg;

  @SerializedName("id_token_encrypted_response_alg")
  private String idTokenEncryptedResponseAlg;

  @SerializedName("id_token_encrypted_response_enc")
  private String idTokenEncryptedResponseEnc;

  @SerializedName("client_secret_expires_at")
  private long clientSecretExpiresAt;

  @SerializedName("jwks_uri")
  private String jwksUri;

  @SerializedName("response_types_supported")
  private Set<String> responseTypesSupported;

  /**
   * The private no-argument constructor passes nulls and false upward; Gson then fills fields by
   * reflection, so these defaults remain only for keys missing from the JSON.
   */
  private DiscoveryConfiguration() {
    super(null, null, false);
  }

  public final String getIssuer() {
    return issuer;
  }

  public final String getIdTokenSignedResponseAlg() {
    return idTokenSignedResponseAlg;
  }

  public final String getIdTokenEncryptedResponseAlg() {
    return idTokenEncryptedResponseAlg;
  }

  public final String getIdTokenEncryptedResponseEnc() {
    return idTokenEncryptedResponseEnc;
  }

  public final String getJwksUri() {
    return jwksUri;
  }
}
