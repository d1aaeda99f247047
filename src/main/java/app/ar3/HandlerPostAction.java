/*
 * Takes a SurfaceHit, which may be null, wraps it with the viewer, pageIndex and startTime into a
 * RenderTask, and passes that to the toolbar surface's post method instead of running it inline.
 */
package app.ar3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class HandlerPostAction implements Function1 {
    public final PreviewToolbar handler;
    public final ModelRenderer viewer;
    public final int pageIndex;
    public final long startTime;

    public HandlerPostAction(PreviewToolbar handler, ModelRenderer viewer, int pageIndex, long startTime) {
        this.handler = handler;
        this.viewer = viewer;
        this.pageIndex = pageIndex;
        this.startTime = startTime;
    }

    @Override
    public final Object invoke(Object obj) {
        SurfaceHit surfaceHit = (SurfaceHit) obj;
        PreviewToolbar previewToolbar = this.handler;
        previewToolbar.surface.post(new RenderTask(surfaceHit, previewToolbar, this.viewer, this.pageIndex, this.startTime));
        return Unit.INSTANCE;
    }
}
