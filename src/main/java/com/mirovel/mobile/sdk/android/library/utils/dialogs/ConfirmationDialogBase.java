/*
 * Shows a two-button confirmation by asking the ConfirmationDialogSelector for an alert suited to
 * the notification type and turning clicks into confirmed or canceled calls on the caller's
 * handler. Button labels come from decode, and one type, matched against another decoded string,
 * switches to a second label pair. setConfirmationDialogSelector must run before showDialog or
 * setContext, since both use the selector.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

public class ConfirmationDialogBase implements ConfirmationDialog {

  private ConfirmationDialogSelector confirmationDialogSelector;

  private static final byte[] DATA = { 102, 83, -104, -86, -23, -2, 9, 0, -12, -9, 8, 3, -1, -22, 12, -37, -3, -5, -14, -7, -38, 5, -5, -8, -36, -12, -14, -23, -4,
      -13, 80, -76, -13, 80, -81, -4, -8, 81, -80, 5, };

  private static int seed = 229;

  public void setConfirmationDialogSelector(ConfirmationDialogSelector confirmationDialogSelector) {
    this.confirmationDialogSelector = confirmationDialogSelector;
  }

  @Override
  public void showDialog(final String message, final String notificationType, final ConfirmationDialog.ConfirmationDialogHandler confirmationDialogHandler) {
    String positiveButtonText = decode((byte) (DATA[14] - 1), (byte) DATA[10], (byte) (DATA[7]));
    String negativeButtonText = decode((short) 20, (short) 10, (byte) DATA[11]);
    // notificationType is the receiver of equals, so a null type throws NullPointerException.
    if (notificationType.equals(decode((byte) DATA[7], (byte) (-DATA[5]), (byte) (seed & 0x38)))) {
      positiveButtonText = decode((short) 16, (byte) DATA[6], (byte) (2 + DATA[6]));
      negativeButtonText = decode((byte) (-DATA[4]), (byte) DATA[7], (byte) (19 | DATA[7]));
    }
    // The alert gets a null title; positive click maps to confirmed, negative to canceled.
    confirmationDialogSelector.selectConfirmationDialog(notificationType).showAlert(null, message, positiveButtonText, negativeButtonText,
        new AlertInterface.AlertHandler() {
      @Override
      public void alertPositiveClick() {
        confirmationDialogHandler.confirmed();
      }

      @Override
      public void alertNegativeClick() {
        confirmationDialogHandler.canceled();
      }
    });
  }

  public void setContext(final Context context) {
    confirmationDialogSelector.setContext(context);
  }

  // Decodes an obfuscated string from DATA.
  private static String decode(short i, short start, short seed) {
    // Each byte is the low byte of a running value starting at seed+65 that drops by the next DATA
    // entry plus 3; length is 14 minus start, reading from DATA[i+4].
    int j = seed + 65;
    int len = 14 - start;
    byte[] result = new byte[len];
    int i1 = 0;
    i += 4;
    while (true) {
      result[i1] = (byte) j;
      if (i1 == len - 1) {
        // (2 - 2) is the high byte 0 for the String(byte[], int) constructor; the result is
        // interned.
        return (new String(result, (2 - 2))).intern();
      }
      ++i1;
      j = j - (DATA[i]) - 3;
      i++;
    }
  }
}
