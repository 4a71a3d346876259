/*
 * Request body holding an identifier, a response string, and a device name and id, each written by
 * Gson under its snake_case key and readable again through getters.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

public final class MobileAuthenticationRequest {

  @SerializedName("identifier")
  private String identifier;

  @SerializedName("response")
  private String response;

  @SerializedName("device_name")
  private String deviceName;

  @SerializedName("device_id")
  private String deviceId;

  /**
   * Arguments are stored as given, nulls included; no field is checked here.
   */
  public MobileAuthenticationRequest(final String identifier, final String response, final String deviceName, final String deviceId) {
    this.identifier = identifier;
    this.response = response;
    this.deviceName = deviceName;
    this.deviceId = deviceId;
  }

  public final String getIdentifier() {
    return identifier;
  }

  public final String getResponse() {
    return response;
  }

  public final String getDeviceName() {
    return deviceName;
  }

  public final String getDeviceId() {
    return deviceId;
  }
}
