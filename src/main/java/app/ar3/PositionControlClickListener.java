/*
 * Click handler for the AR position controls: actions 0, 1 and 2 open a popup menu for height,
 * rotation or plan with the current index and a PositionControlsSetter, and any other action
 * cancels a pending press and calls onCancel.
 */
package app.ar3;

import android.view.View;

import java.util.List;

import com.example.bim_inspector.ui.ARPositionControls;

public final class PositionControlClickListener implements View.OnClickListener {
    public final int action;

    public final ARPositionControls controls;

    public PositionControlClickListener(ARPositionControls controls, int action) {
        this.action = action;
        this.controls = controls;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        ARPositionControls controls = this.controls;
        
        int i = 0;
        switch (action) {
            case 0:
                int index1 = controls.heightIndex;
                List<String> labels1 = controls.heightLabels;
                // i is always 0, so the setter codes are 2 for height, 1 for rotation and 0 for
                // plan; case numbers and setter codes do not match, e.g. case 0 passes code 2.
                PositionControlsSetter setter1 = new PositionControlsSetter(controls, i + 2);
                controls.showPopupMenu(controls.heightButton, labels1, index1, setter1);
                break;
            case 1:
                int index2 = controls.rotationIndex;
                List<String> labels2 = controls.angleLabels;
                PositionControlsSetter setter2 = new PositionControlsSetter(controls, i + 1);
                controls.showPopupMenu(controls.rotateButton, labels2, index2, setter2);
                break;
            case 2:
                int index3 = controls.planIndex;
                // The plan menu reuses heightLabels as its entries, with planIndex marking the
                // current choice.
                List<String> labels3 = controls.heightLabels;
                PositionControlsSetter setter3 = new PositionControlsSetter(controls, i + 0);
                controls.showPopupMenu(controls.planButton, labels3, index3, setter3);
                break;
            default:
                int defaultIndex = ARPositionControls.DEFAULT_INDEX;
                // Runs before onCancel, so the pending press is already cancelled when the cancel
                // callback fires.
                controls.cancelPendingPress();
                controls.onCancel.invoke();
                break;
        }
    }
}
