/*
 * Cancel listener for a dialog shown by ARPlacementActivity that takes the activity out of QR mode
 * when the dialog is cancelled.
 */
package app.ar3;

import android.content.DialogInterface;

import com.example.bim_inspector.ui.ARPlacementActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    /**
     * Selector supplied by the creator. Both branches of onCancel do the same thing, so exitQrMode
     * is called whatever value this holds.
     */
    public final int mode;

    public final ARPlacementActivity activity;

    public DialogCancelListener(ARPlacementActivity aRPlacementActivity, int mode) {
        this.mode = mode;
        this.activity = aRPlacementActivity;
    }

    /**
     * Runs on the thread that cancels the dialog and calls exitQrMode on the stored activity.
     */
    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        int mode = this.mode;
        ARPlacementActivity aRPlacementActivity = this.activity;
        switch (mode) {
            case 0:
                int defaultIndex = ARPlacementActivity.DEFAULT_INDEX;
                aRPlacementActivity.exitQrMode();
                return;
            default:
                int defaultIndex2 = ARPlacementActivity.DEFAULT_INDEX;
                aRPlacementActivity.exitQrMode();
                return;
        }
    }
}
