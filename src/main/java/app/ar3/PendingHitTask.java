/*
 * Starts a pick at a screen point on a model and routes the result back to the toolbar. The
 * controller's version is captured first and passed along as a stamp. A model with elements but no
 * spatial index has a ModelLoadTask2 posted to the toolbar's surface. Otherwise the request is
 * dropped if isStillCurrent rejects it, and pickAt is called with a HandlerPostAction carrying the
 * same stamp.
 */
package app.ar3;

import java.util.List;

public final class PendingHitTask implements Runnable {

    public final PreviewToolbar owner;

    public final ModelRenderer target;

    public final float offsetX;

    public final float offsetY;

    public final int index;

    public PendingHitTask(PreviewToolbar owner, ModelRenderer target, float offsetX, float offsetY, int index) {
        this.owner = owner;
        this.target = target;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.index = index;
    }

    @Override
    public void run() {
        PreviewToolbar toolbar = this.owner;
        ModelRenderer model = this.target;
        float px = this.offsetX;
        float py = this.offsetY;
        int ti = this.index;
        // The stamp is read before any work, so a camera change during the pick can be detected
        // against it.
        long t = toolbar.controller.version;

        List elements = model.elements;

        // Without a spatial index the element list is searched on the surface thread
        List singleGroupSnapshot = null;
        // An empty element list with no spatial index does not take this path and goes on to the
        // currency check and pickAt.
        if (model.spatialIndex == null && !elements.isEmpty()) {
            singleGroupSnapshot = elements;
        }
        if (singleGroupSnapshot != null) {
            toolbar.surface.post(new ModelLoadTask2(toolbar, singleGroupSnapshot,
                    model, ti, t, px, py));
            return;
        }

        // Stale requests end here before pickAt is called.
        if (!PreviewToolbar.isStillCurrent(toolbar, model, ti, t)) {
            return;
        }
        model.pickAt(px, py, new HandlerPostAction(toolbar, model, ti, t));
    }
}
