/*
 * Robolectric tests for two parts. One reads BundleData from an empty Bundle. The other has
 * ConfirmationDialogBase pass each dialog to the AlertInterface that its selector picks and route
 * button clicks back to the caller's handler. The dialog test plugs in a lambda alert that records
 * the type and message and keeps the alert handler, so clicks can be simulated directly.
 */
package com.mirovel.tests;

import android.os.Bundle;

import com.mirovel.mobile.sdk.android.library.model.entity.BundleData;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.AlertInterface;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
// its own sandbox, where bundles take the shadow from their first use
@Config(shadows = MessageBundle.class, instrumentedPackages = "com.mirovel.mobile.sdk.android.library.model.entity")
public class AppPartsTest {
    /**
     * Records shown messages and handler callbacks in the order they happen, so one assertion
     * checks the whole sequence.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Holds the handler of the most recent dialog; each showDialog replaces it, so each click must
     * follow its own dialog.
     */
    private AlertInterface.AlertHandler alertHandler;

    @Test
    public void pushDataWithoutTheMessagesFieldsHasNoIdentifier() {
        // the message's field names are hidden strings: the branch that reads them is left to the code
        assertNull(new BundleData(new Bundle()).getIdentifier());
    }

    @Test
    public void dialogShowsTheAppsAlertAndReportsEachButton() {
        ConfirmationDialogBase dialog = new ConfirmationDialogBase();
        dialog.setConfirmationDialogSelector(new ConfirmationDialogSelector() {
            @Override
            public AlertInterface selectConfirmationDialog(String notificationType) {
                // The alert is expected to get a null title and non-null button labels;
                // notificationType is showDialog's second argument.
                return (title, message, positive, negative, handler) -> {
                    assertNull(title);
                    assertNotNull(positive);
                    assertNotNull(negative);
                    shown.add(notificationType + ": " + message);
                    alertHandler = handler;
                };
            }

            @Override
            public void setContext(Context context) {
            }
        });
        ConfirmationDialog.ConfirmationDialogHandler handler = new ConfirmationDialog.ConfirmationDialogHandler() {
            @Override
            public void confirmed() {
                shown.add("confirmed");
            }

            @Override
            public void canceled() {
                shown.add("canceled");
            }
        };
        dialog.showDialog("Pay 10?", "payment", handler);
        alertHandler.alertPositiveClick();
        dialog.showDialog("Sign in?", "login", handler);
        alertHandler.alertNegativeClick();
        // Traced order: the payment alert, its positive click calling confirmed, then the login
        // alert and its negative click calling canceled.
        assertEquals(List.of("payment: Pay 10?", "confirmed", "login: Sign in?", "canceled"), shown);
    }
}
