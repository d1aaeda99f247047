/*
 * Runnable that delivers a prepared ElementSpatialIndex to a ModelRenderer and then continues a
 * pick. The index is installed only if it is still wanted and is closed otherwise. The pick then
 * runs through PreviewToolbar only while that request is still current.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PrepareTask implements Runnable {
    public final PreviewToolbar style;
    public final ModelRenderer target;
    public final List expected;
    public final ElementSpatialIndex prepared;
    public final float scale;
    public final float radius;
    public final int mode;
    public final long startTime;

    public PrepareTask(ModelRenderer modelRenderer, List list, ElementSpatialIndex spatialTree, float scale, float radius, PreviewToolbar previewToolbar, int mode, long startTime) {
        this.target = modelRenderer;
        this.expected = list;
        this.prepared = spatialTree;
        this.scale = scale;
        this.radius = radius;
        this.style = previewToolbar;
        this.mode = mode;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        ElementSpatialIndex spatialIndex = this.prepared;
        ModelRenderer target = this.target;
        Intrinsics.checkNotNull(spatialIndex, "prepared");
        // Install the index only if the renderer still shows the same elements and has none yet
        if (target.elements == this.expected && target.spatialIndex == null) {
            target.spatialIndex = spatialIndex;
        } else {
            // The unused index is closed here, since nothing else holds it.
            spatialIndex.close();
        }
        // The pick goes ahead whether or not this index was installed; mode and startTime identify
        // the request checked by isStillCurrent.
        if (PreviewToolbar.isStillCurrent(this.style, target, this.mode, this.startTime)) {
            target.pickAt(this.scale, this.radius, new HandlerPostAction(this.style, target, this.mode, this.startTime));
        }
    }
}
