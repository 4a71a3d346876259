/*
 * Gson target for a PIN policy: a name, a blacklist of strings, a maximum of similar digits and a
 * sequences flag. maxSimilarDigits is boxed, so a missing key yields null rather than zero.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class PinPolicy {

  @SerializedName("name")
  private String name;

  @SerializedName("black_list")
  private List<String> blackList;

  @SerializedName("max_similar_digits")
  private Integer maxSimilarDigits;

  @SerializedName("sequences_allowed")
  private boolean sequencesAllowed;

  public final List<String> getBlackList() {
    return blackList;
  }

  public final Integer getMaxSimilarDigits() {
    return maxSimilarDigits;
  }

  public final boolean isSequencesAllowed() {
    return sequencesAllowed;
  }
}
