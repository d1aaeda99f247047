/*
 * Runnable for an ArCalloutController whose work is picked by kind. Kind 0 redraws the overlay
 * view if there is one and then calls the overlay provider. Any other kind calls the provider only
 * if the activity has not been destroyed.
 */
package app.ar3;

import android.view.View;

public final class ViewTask implements Runnable {
    public final int kind;
    public final ArCalloutController controller;

    public ViewTask(ArCalloutController arCalloutController, int i) {
        this.kind = i;
        this.controller = arCalloutController;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ArCalloutController arCalloutController = this.controller;
                View view = arCalloutController.overlay;
                if (view != null) {
                    view.invalidate();
                }
                arCalloutController.overlayProvider.invoke();
                break;
            default:
                ArCalloutController arCalloutController2 = this.controller;
                // Skips the provider call once the activity is destroyed.
                if (!arCalloutController2.activity.isDestroyed()) {
                    arCalloutController2.overlayProvider.invoke();
                }
                break;
        }
    }
}
