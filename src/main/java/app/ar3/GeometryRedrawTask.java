package app.ar3;

/**
 * Queued on the plan's GL thread (LambdaDispatcher kind 4) when the renderer meets a geometry it
 * has not uploaded: uploads it and renders the frame again. kind 1 is the only one in use.
 */
public final class GeometryRedrawTask implements Runnable {
    public final ModelView view;
    public final PlanGeometry geometry;
    public final int kind;

    public GeometryRedrawTask(ModelView view, PlanGeometry geometry, int kind) {
        this.view = view;
        this.geometry = geometry;
        this.kind = kind;
    }

    @Override
    public void run() {
        view.renderer.uploadGeometry(geometry);
        view.surface.requestRender();
    }
}
