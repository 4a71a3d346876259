/*
 * Builds an entity from one string extra of an Android Bundle, parsed as JSON, keeping two string
 * members. The extra key and both member names are produced at run time by decode from the DATA
 * table.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class BundleData {

  private String identifier;
  @SuppressWarnings("unused")
  private String value;

  private static final byte[] DATA = { 80, -85, 127, 89, 9, 9, -20, 3, 18, -12, -4, 19, -1, -16, 12, -5, 2, 16, -9, 6, -11, 2, -5, 16, -8, -5, 9, 9, -13, 9, -13, 1, 19,
      -5, 3, };

  private static int seed = 181;

  public BundleData(final Bundle bundle) {
    try {
      // A JSONException from parsing or from either lookup is caught and printed. identifier is
      // assigned before value, so if only the second member is missing, identifier stays filled.
      JSONObject jsonObject = new JSONObject(bundle.getString(decode((byte) (DATA[17] - 1), (byte) (DATA[31] - 1),
          (byte) (DATA[31] - 1)).intern()));
      identifier = jsonObject.getString(decode((byte) (0x6a | DATA[12]), (byte) (DATA[12] & 0xa), (byte) (DATA[31] - 0)).intern());
      value = jsonObject.getString(decode((byte) (seed & 0x5f), (byte) DATA[7], (byte) DATA[31]).intern());
    }
    catch (final JSONException e) {
      e.printStackTrace();
    }
  }

  public final String getIdentifier() {
    return identifier;
  }

  // Decodes an obfuscated string from DATA.
  private static String decode(short start, int len, short seed) {
    char c;
    // Each output byte is the low byte of a running value that starts at seed*12+99 and, per step,
    // drops by the next DATA entry minus 1; output length is len+7 and reading starts after
    // DATA[start+4].
    int i = start + 4;
    len += 7;
    byte[] result = new byte[len];
    int j = seed * 12 + 99;
    for (int jj = 0; jj < len;) {
      c = (char) j;
      result[jj] = (byte) c;
      ++jj;
      if (jj < len) {
        i++;
        j = j - DATA[i] + 1;
      }
    }
    return new String(result, 0);
  }
}
