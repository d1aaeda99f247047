/*
 * Runs ARPlacementActivity steps for a dialog button chosen by the action code. Code 0 confirms
 * scan settings and then resumes placement, 1 and any unlisted code cancel scan settings, 2 only
 * resumes, and 3 clears the loaded quality element and then resumes. In codes 0 and 3 the change
 * is made before placement resumes.
 */
package app.ar3;

import android.content.DialogInterface;

import com.example.bim_inspector.ui.ARPlacementActivity;

/** Dialog callbacks from placement mode. */
public final class PlacementDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ARPlacementActivity activity;

    public PlacementDialogListener(ARPlacementActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ARPlacementActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.confirmScanSettings();
                activity.resumePlacement();
                return;

            case 1:
                activity.cancelScanSettings();
                return;

            case 2:
                activity.resumePlacement();
                return;

            case 3:
                activity.clearLoadedQualityElement();
                activity.resumePlacement();
                return;

            default:
                activity.cancelScanSettings();
                return;
        }
    }
}
