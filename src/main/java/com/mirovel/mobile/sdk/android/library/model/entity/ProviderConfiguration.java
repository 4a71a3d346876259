/*
 * Keeps issuer, ID-token signing and encryption algorithm names, key-set URI and key set taken
 * from a discovery document; ProviderConfigurationConverter calls the package-private constructor.
 * The key set is held as JSON text rather than as a JWKSet object.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

public class ProviderConfiguration {

  private final String issuer;
  private final String signedResponseAlg;
  private final String encryptedResponseAlg;
  private final String encryptedResponseEnc;
  private final String jwksUri;
  private final String jwkSet;

  /**
   * Parameter order differs from field order: encryption algorithm and encoding come before the
   * signing algorithm, so callers must pass them in this sequence.
   */
  ProviderConfiguration(
      final String issuer,
      final String encryptedResponseAlg,
      final String encryptedResponseEnc,
      final String signedResponseAlg,
      final String jwksUri,
      final JWKSet jwkSet) {
    this.issuer = issuer;
    this.encryptedResponseAlg = encryptedResponseAlg;
    this.encryptedResponseEnc = encryptedResponseEnc;
    this.signedResponseAlg = signedResponseAlg;
    this.jwksUri = jwksUri;
    // A null set, as passed when first converting a discovery document, stays null; otherwise its
    // toString text is stored.
    if (jwkSet != null) {
      this.jwkSet = jwkSet.toString();
    } else {
      this.jwkSet = null;
    }
  }

  public final String getIssuer() {
    return issuer;
  }

  public final String getSignedResponseAlg() {
    return signedResponseAlg;
  }

  public final String getEncryptedResponseAlg() {
    return encryptedResponseAlg;
  }

  public final String getEncryptedResponseEnc() {
    return encryptedResponseEnc;
  }

  public final String getJwksUri() {
    return jwksUri;
  }

  public final String getJwkSet() {
    return jwkSet;
  }
}
