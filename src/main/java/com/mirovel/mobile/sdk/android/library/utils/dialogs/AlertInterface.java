package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * An alert of the app with two buttons.
 */
public interface AlertInterface {

  void showAlert(String title, String message, String positiveButtonText, String negativeButtonText, AlertHandler alertHandler);

  interface AlertHandler {

    void alertPositiveClick();

    void alertNegativeClick();
  }
}
