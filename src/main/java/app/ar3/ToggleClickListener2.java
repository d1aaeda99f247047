/*
 * Click listener for the callout controls: type 0 resets the controller, and any other type flips
 * the stored hide_element_callouts preference, then refreshes the toggle and redraws the overlay.
 */
package app.ar3;

import android.content.SharedPreferences;
import android.view.View;

public final class ToggleClickListener2 implements View.OnClickListener {
    public final int type;
    public final ArCalloutController controller;

    public ToggleClickListener2(ArCalloutController arCalloutController, int type) {
        this.type = type;
        this.controller = arCalloutController;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.controller.reset();
                return;
            default:
                ArCalloutController arCalloutController = this.controller;
                SharedPreferences calloutPrefs = arCalloutController.getCalloutPrefs();
                // A missing key reads as false, so the first click hides the callouts; apply
                // writes to disk asynchronously, but the new value is already in memory for the
                // updateCalloutsToggle call right after.
                boolean hide = !calloutPrefs.getBoolean("hide_element_callouts", false);
                calloutPrefs.edit().putBoolean("hide_element_callouts", hide).apply();
                arCalloutController.updateCalloutsToggle();
                View overlay = arCalloutController.overlay;
                // When there is no overlay, the toggle is refreshed and nothing is redrawn.
                if (overlay != null) {
                    overlay.invalidate();
                }
                return;
        }
    }
}
