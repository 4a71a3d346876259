package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The client's config, mapped by Gson.
 */
public final class ClientConfig {

  @SerializedName("pin_policy")
  private PinPolicy pinPolicy;

  public final PinPolicy getPinPolicy() {
    return pinPolicy;
  }
}
