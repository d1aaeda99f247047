/*
 * Applies two renderer settings from the placement activity when run, then logs the textures
 * setting.
 */
package app.ar3;

import app.qr.TrackingLog;

import com.example.bim_inspector.ui.ARPlacementActivity;

public final class TexturesToggleTask implements Runnable {
    public final ARPlacementActivity activity;
    public final boolean enabled;
    public final boolean texturesEnabled;

    public TexturesToggleTask(ARPlacementActivity aRPlacementActivity, boolean z, boolean z2) {
        this.activity = aRPlacementActivity;
        // The first flag sets anisotropic filtering, the second whether textures are used.
        this.enabled = z;
        this.texturesEnabled = z2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean z = this.enabled;
        ARPlacementActivity aRPlacementActivity = this.activity;
        ModelRenderer modelRenderer = aRPlacementActivity.modelRenderer;
        if (modelRenderer != null) {
            modelRenderer.setAnisotropicFiltering(z);
        }
        boolean z2 = this.texturesEnabled;
        // modelRenderer is read again rather than reused from the step above. The log line runs
        // even when there is no renderer.
        ModelRenderer modelRenderer2 = aRPlacementActivity.modelRenderer;
        if (modelRenderer2 != null) {
            modelRenderer2.texturesEnabled = z2;
        }
        ((TrackingLog) aRPlacementActivity.lazyLogger.getValue()).log("textures enabled=" + z2);
    }
}
