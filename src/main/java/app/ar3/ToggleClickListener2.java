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
                p5.e_2 lazyHolder = arCalloutController.preferences;
                // The default is false, so the first click hides callouts.
                boolean hide = !((SharedPreferences) lazyHolder.a()).getBoolean("hide_element_callouts", false);
                ((SharedPreferences) lazyHolder.a()).edit().putBoolean("hide_element_callouts", hide).apply();
                arCalloutController.updateCalloutsToggle();
                View overlay = arCalloutController.overlay;
                if (overlay != null) {
                    overlay.invalidate();
                }
                return;
        }
    }
}
