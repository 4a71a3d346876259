/*
 * Immutable holder for the token endpoint's answer. Gson fills the final fields from the
 * snake_case JSON keys named in the annotations, and the constructor lets code build an instance
 * directly with the same five values.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Token answer of the token endpoint, mapped by Gson.
 */
public final class TokenResponse {

  @SerializedName("token_type")
  private final String tokenType;

  @SerializedName("access_token")
  private final String accessToken;

  @SerializedName("refresh_token")
  private final String refreshToken;

  @SerializedName("expires_in")
  private final long expiresIn;

  @SerializedName("id_token")
  private final String idToken;

  /**
   * Arguments are stored exactly as given, with no null or range checks, so the getters may return
   * null strings.
   */
  public TokenResponse(final String tokenType, final String accessToken, final String refreshToken, final long expiresIn, final String idToken) {
    this.tokenType = tokenType;
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expiresIn = expiresIn;
    this.idToken = idToken;
  }

  public final String getTokenType() {
    return tokenType;
  }

  public final String getAccessToken() {
    return accessToken;
  }

  public final String getRefreshToken() {
    return refreshToken;
  }

  public final long getExpiresIn() {
    return expiresIn;
  }

  public final String getIdToken() {
    return idToken;
  }
}
