/*
 * Gson target for a transaction reply: id, message, token and a nested TransactionType that Gson
 * builds from the type key. Any missing key leaves its field null.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class TransactionResponse {

  @SerializedName("transaction_id")
  private String transactionId;

  @SerializedName("message")
  private String message;

  @SerializedName("token")
  private String token;

  @SerializedName("type")
  private TransactionType type;

  public final String getTransactionId() {
    return transactionId;
  }

  public final String getMessage() {
    return message;
  }

  public final String getToken() {
    return token;
  }

  public final TransactionType getType() {
    return type;
  }
}
