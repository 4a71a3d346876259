package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

/**
 * Chooses the app's alert for a notification type; implemented by the app.
 */
public interface ConfirmationDialogSelector {

  AlertInterface selectConfirmationDialog(String notificationType);

  void setContext(Context context);
}
