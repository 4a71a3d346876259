/*
 * Gson target for an error reply with code and description keys; only the code has a getter.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

  @SerializedName("error_code")
  private String errorCode;

  @SerializedName("error_description")
  private String errorDescription;

  public final String getErrorCode() {
    return errorCode;
  }
}
