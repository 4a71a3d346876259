/*
 * Holds a challenge mapped by Gson through the SerializedName keys; timeReference is a boxed Long,
 * so it stays null when its key is absent.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public class Challenge {

  @SerializedName("identifier")
  private String identifier;

  @SerializedName("challenge")
  private String challenge;

  @SerializedName("timereference")
  private Long timeReference;

  public final String getIdentifier() {
    return identifier;
  }

  public final String getChallenge() {
    return challenge;
  }

  public final Long getTimeReference() {
    return timeReference;
  }
}
