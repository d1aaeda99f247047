/*
 * Runnable that sets the renderer's isolated alpha from a percentage, so 40 becomes 0.4.
 */
package app.ar3;

import java.util.Set;

public final class VisibilityUpdater implements Runnable {
    public final PreviewToolbar toolbar;
    public final ModelRenderer renderer;
    public final Set ids;
    public final float opacityPercent;

    public VisibilityUpdater(PreviewToolbar previewToolbar, ModelRenderer modelRenderer, Set ids, float opacityPercent) {
        this.toolbar = previewToolbar;
        this.renderer = modelRenderer;
        this.ids = ids;
        this.opacityPercent = opacityPercent;
    }

    @Override
    public final void run() {
        PreviewToolbar previewToolbar = this.toolbar;
        ModelRenderer modelRenderer = this.renderer;
        Set set = this.ids;
        float percent = this.opacityPercent;
        // It applies only if the toolbar is still active, still shows this renderer, and the
        // renderer's selection still equals the ids captured when the task was created, so an
        // update that arrives after a change is dropped.
        if (previewToolbar.active && previewToolbar.renderer() == modelRenderer && kotlin.jvm.internal.Intrinsics.areEqual(modelRenderer.selection, set)) {
            modelRenderer.setIsolatedAlpha(percent / 100.0f);
        }
    }
}
