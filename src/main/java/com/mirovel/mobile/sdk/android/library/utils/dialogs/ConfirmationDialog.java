package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * A dialog that asks the user to confirm.
 */
public interface ConfirmationDialog {

  void showDialog(String message, String notificationType, ConfirmationDialogHandler confirmationDialogHandler);

  interface ConfirmationDialogHandler {

    void confirmed();

    void canceled();
  }
}
