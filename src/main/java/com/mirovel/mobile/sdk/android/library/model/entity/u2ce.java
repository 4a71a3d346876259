package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The client config answer, mapped by Gson.
 */
public final class u2ce {

  @SerializedName("config")
  private u2c8 config;

  public final u2c8 getConfig() {
    return config;
  }
}
