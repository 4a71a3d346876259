/*
 * Builds one header value in the constructor and adds it, unchanged, to every Retrofit request.
 * That value joins the app version, the OS release, the device model and manufacturer (each
 * rewritten by the same regex replacement), and a system property, separated and framed by strings
 * that decode produces from the byte table. Because the device and config values are read only
 * once, later changes to them do not reach requests sent by this instance.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import android.os.Build;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;

public class UserAgentRequestInterceptor implements RequestInterceptor {

  private static final byte[] encoded = {
      25, 17, 62, (byte) 139, (byte) 251, (byte) 243, (byte) 243,
      (byte) 249, (byte) 243, (byte) 244, (byte) 249, (byte) 207, (byte) 250, (byte) 2,
      (byte) 230, (byte) 242, (byte) 0, (byte) 238, (byte) 240, (byte) 16,
      (byte) 232, (byte) 255, (byte) 231, (byte) 248, (byte) 251, (byte) 250,
      (byte) 241, (byte) 58, (byte) 194, (byte) 228, (byte) 4, (byte) 240,
      (byte) 215, (byte) 3, (byte) 232, (byte) 58, (byte) 225, (byte) 207,
      (byte) 247, (byte) 236, (byte) 239, (byte) 214, (byte) 254, (byte) 243,
      (byte) 243, (byte) 240, (byte) 250, (byte) 62, (byte) 194, (byte) 4,
      (byte) 238, (byte) 32, (byte) 237
  };

  /**
   * Not final and shared by all instances, and ANDed into several decode arguments, so changing it
   * changes those decoded strings.
   */
  private static int mask = 62;
  protected final String userAgent;
  protected final String appVersion;

  public UserAgentRequestInterceptor(final MirovelClientConfigModel configModel) {
    appVersion = configModel.getAppVersion();
    // The first decode result is used as a regular expression by replaceAll, and the same pattern
    // and replacement are applied to the model and to the manufacturer.
    final String deviceName =
        Build.MODEL.replaceAll(decode((byte) -encoded[17], (byte) -encoded[26], encoded[16]),
            decode(encoded[33], (byte) -encoded[26], encoded[16]));
    final String deviceManufacturer =
        Build.MANUFACTURER
            .replaceAll(decode((byte) -encoded[17], (byte) -encoded[26], encoded[16]),
                decode(encoded[33], (byte) -encoded[26], encoded[16]));
    userAgent = new StringBuilder(decode((byte) (mask & 231), encoded[33], encoded[16]))
        .append(decode((short) 11, encoded[16], (byte) (encoded[16] | 37)))
        .append(decode((byte) -encoded[17], (byte) -encoded[15], (byte) (mask & 87))).append(appVersion)
        .append(decode((byte) -encoded[17], (byte) -encoded[15], (byte) (mask & 87)))
        .append(decode((byte) (mask & 248), (byte) -encoded[38], (short) 21))
        .append(decode((byte) -encoded[17], (byte) -encoded[15], (byte) (mask & 87))).append(Build.VERSION.RELEASE)
        .append(decode((byte) -encoded[17], (byte) -encoded[15], (byte) (mask & 87))).append(deviceName)
        .append(decode((byte) -encoded[17], (byte) -encoded[15], (byte) (mask & 87))).append(deviceManufacturer)
        .append(decode((byte) -encoded[17], (byte) -encoded[15], (byte) (mask & 87)))
        .append(System.getProperty(decode((short) 70, (byte) -encoded[38], (byte) -encoded[26])))
        .append(decode((byte) -encoded[17], (byte) -encoded[26], encoded[16]))
        .append(decode(encoded[16], (byte) -encoded[26], encoded[16])).toString();
  }

  @Override
  public void intercept(final RequestFacade request) {
    // The header name is decoded again on every request; intern makes the repeated result resolve
    // to one shared String instance.
    request.addHeader(decode((byte) (mask & 237), (byte) -encoded[12], (byte) -encoded[38]), userAgent);
  }

  // Rebuilds an obfuscated string from the encoded byte table.
  private static String decode(short start, short lengthOffset, short indexOffset) {
    // The output length is 16 minus lengthOffset, for example 6 bytes for 10, and it must be at
    // least 1. The first byte is start plus 41. Each later byte subtracts the next table entry and
    // 11, and table reads begin at index 41 minus indexOffset. Values wrap modulo 256 when cast to
    // byte.
    int value = start;
    int length = 16 - lengthOffset;
    byte[] table = encoded;
    int index = 41 - indexOffset;
    int position = 0;
    value += 41;
    byte[] result = new byte[length];
    while (true) {
      result[position] = (byte) value;
      if (++position == length) {
        return new String(result, 0).intern();
      }
      byte delta = table[index];
      index++;
      value = value - delta - 11;
    }
  }
}
