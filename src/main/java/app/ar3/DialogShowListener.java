/*
 * Once the dialog is on screen, replaces its positive button's click handler with a
 * DialogButtonListener built from the sheet, the activity and the dialog with code 3.
 */
package app.ar3;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.example.bim_inspector.ui.ARPlacementActivity;
import app.viewer.DialogButtonListener;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final QrPreviewView bottomSheet;
    public final ARPlacementActivity activity;

    public DialogShowListener(AlertDialog alertDialog, QrPreviewView placementSheet, ARPlacementActivity arPlacementActivity) {
        this.dialog = alertDialog;
        this.bottomSheet = placementSheet;
        this.activity = arPlacementActivity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int i = ARPlacementActivity.DEFAULT_INDEX;
        AlertDialog dialog = this.dialog;
        // getButton returns null until the dialog is shown, so the handler is attached in onShow;
        // a handler set on the button this way also stops the default dismiss on click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogButtonListener(bottomSheet, activity, dialog, 3));
    }
}
