package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The client config answer, mapped by Gson.
 */
public final class ClientConfigResponse {

  @SerializedName("config")
  private ClientConfig config;

  public final ClientConfig getConfig() {
    return config;
  }
}
