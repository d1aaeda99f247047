/*
 * Runnable that copies three flags onto the activity's current ModelRenderer and skips each step
 * when no renderer is set. highlighted goes to setAnisotropicFiltering, labelsVisible to
 * texturesEnabled, and gridVisible to pickReady.
 */
package app.ar3;

import com.example.bim_inspector.ui.ARPlacementActivity;

public final class ArPlacementUpdate implements Runnable {
    public final ARPlacementActivity activity;
    public final boolean highlighted;
    public final boolean labelsVisible;
    public final boolean gridVisible;

    public ArPlacementUpdate(ARPlacementActivity activity, boolean highlighted, boolean labelsVisible, boolean gridVisible) {
        this.activity = activity;
        this.highlighted = highlighted;
        this.labelsVisible = labelsVisible;
        this.gridVisible = gridVisible;
    }

    @Override
    public final void run() {
        final ARPlacementActivity arPlacementActivity = this.activity;
        final ModelRenderer modelRenderer = arPlacementActivity.modelRenderer;
        if (modelRenderer != null) {
            modelRenderer.setAnisotropicFiltering(this.highlighted);
        }
        // The renderer field is read again here, so the last two flags go to whatever renderer the
        // activity holds at this moment.
        final ModelRenderer modelRenderer2 = arPlacementActivity.modelRenderer;
        if (modelRenderer2 != null) {
            modelRenderer2.texturesEnabled = this.labelsVisible;
        }
        if (modelRenderer2 != null) {
            modelRenderer2.pickReady = this.gridVisible;
        }
    }
}
