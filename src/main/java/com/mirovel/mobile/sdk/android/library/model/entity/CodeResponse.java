/*
 * Gson target for a reply with code and error_code keys; any key absent from the JSON leaves its
 * field null.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class CodeResponse {

  @SerializedName("code")
  private String code;

  @SerializedName("error_code")
  private String errorCode;

  public final String getCode() {
    return code;
  }

  public final String getErrorCode() {
    return errorCode;
  }
}
