/*
 * Describes one drawable layer. Its name, type, visibility, order, closed flag, point count,
 * stroke width, mode, colour and owning MaterialType are fixed at construction. The points and
 * segments lists start empty, and firstIndex and indexCount stay mutable, both starting at 0.
 */
package app.ar3;

import java.util.ArrayList;

public final class RenderLayer {
    public final ArrayList points;
    public final ArrayList segments;
    public int firstIndex;
    public int indexCount;
    public final String layerName;
    public final String type;
    public final boolean visible;
    public final int order;
    public final boolean closed;
    public final int pointCount;
    public final int strokeWidth;
    public final int mode;
    public final float[] color;
    public final MaterialType owner;

    public RenderLayer(String layerName, String type, boolean visible, int order, boolean closed, int pointCount, int strokeWidth, int mode, float[] color, MaterialType owner) {
        this.layerName = layerName;
        this.type = type;
        this.visible = visible;
        this.order = order;
        this.closed = closed;
        this.pointCount = pointCount;
        this.strokeWidth = strokeWidth;
        this.mode = mode;
        // The colour array is stored as given, not copied, so later writes by the caller show
        // through.
        this.color = color;
        this.owner = owner;
        this.points = new ArrayList();
        this.segments = new ArrayList();
    }
}
