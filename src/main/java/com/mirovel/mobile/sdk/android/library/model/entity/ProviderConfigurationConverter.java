/*
 * Builds ProviderConfiguration values in two steps: first from a DiscoveryConfiguration with no
 * key set, then by copying an existing configuration and attaching a JWKSet.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

public final class ProviderConfigurationConverter {

  public static ProviderConfiguration create(final DiscoveryConfiguration discoveryConfiguration) {
    // Values are passed in constructor order (encryption algorithm, encoding, then signing
    // algorithm), not field order.
    return new ProviderConfiguration(discoveryConfiguration.getIssuer(),
        discoveryConfiguration.getIdTokenEncryptedResponseAlg(),
        discoveryConfiguration.getIdTokenEncryptedResponseEnc(),
        discoveryConfiguration.getIdTokenSignedResponseAlg(),
        discoveryConfiguration.getJwksUri(),
        null);
  }

  /**
   * Returns a new object since fields are final; all other values are copied unchanged.
   */
  public static ProviderConfiguration create(ProviderConfiguration providerConfiguration, JWKSet jwkSet) {
    return new ProviderConfiguration(providerConfiguration.getIssuer(),
        providerConfiguration.getEncryptedResponseAlg(),
        providerConfiguration.getEncryptedResponseEnc(),
        providerConfiguration.getSignedResponseAlg(),
        providerConfiguration.getJwksUri(),
        jwkSet);
  }
}
