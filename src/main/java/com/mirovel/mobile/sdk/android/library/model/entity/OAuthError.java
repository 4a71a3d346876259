/*
 * Gson target for an error reply with error and error_description keys; only error has a getter.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class OAuthError {

  @SerializedName("error")
  private String error;

  @SerializedName("error_description")
  private String errorDescription;

  public final String getError() {
    return error;
  }
}
