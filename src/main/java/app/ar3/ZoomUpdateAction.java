/*
 * Deferred action that picks at one screen position on the viewer and hands the result to a
 * SelectionCallback built from the controller, zoomLevel and viewer.
 */
package app.ar3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ZoomUpdateAction implements Function0 {
    public final ModelRenderer viewer;
    public final float totalWidth;
    public final int columns;
    public final float totalHeight;
    public final int rows;
    public final ArCalloutController model;
    public final int zoomLevel;

    public ZoomUpdateAction(ModelRenderer viewer, float totalWidth, int columns, float totalHeight, int rows, ArCalloutController model, int zoomLevel) {
        this.viewer = viewer;
        this.totalWidth = totalWidth;
        this.columns = columns;
        this.totalHeight = totalHeight;
        this.rows = rows;
        this.model = model;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public final Object invoke() {
        // Coordinates are the totals divided by the counts; for example 1080 over 2 columns gives
        // x 540. The division is in float, so zero columns or rows gives infinity or NaN rather
        // than an exception.
        float x = this.totalWidth / this.columns;
        float y = this.totalHeight / this.rows;
        ArCalloutController arCalloutController = this.model;
        int zoomLevel = this.zoomLevel;
        ModelRenderer modelRenderer = this.viewer;
        modelRenderer.pickAt(x, y, new SelectionCallback(arCalloutController, zoomLevel, modelRenderer));
        return Unit.INSTANCE;
    }
}
