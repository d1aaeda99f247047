package app.ar3;

import java.util.Arrays;

/**
 * Software depth buffer over the whole model extent of a plan view, used to hide edges behind
 * nearer faces in the exported drawing. A cell keeps the largest depth drawn into it (larger
 * depth is nearer to the viewer, as in MeshIndex); empty cells hold -infinity. The long side of
 * the raster has RESOLUTION cells.
 */
public final class DepthBuffer {
    private static final int RESOLUTION = 2048;

    public final MeasureState view;
    public final int width;
    public final int height;
    public final float[] depth;
    private final int horizontal;
    private final int vertical;
    private final int depthAxis;
    private final float originX;
    private final float originY;
    private final float cellsPerUnit;

    public DepthBuffer(MeasureState view) {
        this.view = view;
        horizontal = view.projection.horizontalAxis;
        vertical = view.projection.verticalAxis;
        depthAxis = view.depthAxis();
        float[] min = view.geometry.minimum;
        float[] max = view.geometry.maximum;
        float spanX = Math.max(max[horizontal] - min[horizontal], 1e-3f);
        float spanY = Math.max(max[vertical] - min[vertical], 1e-3f);
        cellsPerUnit = (RESOLUTION - 2) / Math.max(spanX, spanY);
        // One empty cell of margin on each side so edges on the model bounds stay on the raster.
        originX = min[horizontal] - 1f / cellsPerUnit;
        originY = max[vertical] + 1f / cellsPerUnit;
        width = Math.max(1, (int) Math.ceil(spanX * cellsPerUnit) + 2);
        height = Math.max(1, (int) Math.ceil(spanY * cellsPerUnit) + 2);
        depth = new float[width * height];
        Arrays.fill(depth, Float.NEGATIVE_INFINITY);
    }

    /** Raster column of a model point (fractional). */
    public float screenX(float[] point) {
        return (point[horizontal] - originX) * cellsPerUnit;
    }

    /** Raster row of a model point (fractional); rows grow downwards, as on the plan. */
    public float screenY(float[] point) {
        return (originY - point[vertical]) * cellsPerUnit;
    }

    /** Rasterises one triangle, keeping the nearest (largest) depth per covered cell centre. */
    public void addTriangle(float[] a, float[] b, float[] c) {
        float ax = screenX(a), ay = screenY(a), az = a[depthAxis];
        float bx = screenX(b), by = screenY(b), bz = b[depthAxis];
        float cx = screenX(c), cy = screenY(c), cz = c[depthAxis];
        float area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        // Triangles seen edge-on cover no cell.
        if (Math.abs(area) < 1e-12f || !Float.isFinite(area)) return;
        int minX = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
        int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
        int minY = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
        int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
        for (int y = minY; y <= maxY; y++) {
            float py = y + 0.5f;
            for (int x = minX; x <= maxX; x++) {
                float px = x + 0.5f;
                // Barycentric weights of the cell centre; all of one sign means inside.
                float wa = ((bx - px) * (cy - py) - (by - py) * (cx - px)) / area;
                float wb = ((cx - px) * (ay - py) - (cy - py) * (ax - px)) / area;
                float wc = 1f - wa - wb;
                if (wa < 0f || wb < 0f || wc < 0f) continue;
                float z = wa * az + wb * bz + wc * cz;
                int cell = y * width + x;
                if (z > depth[cell]) depth[cell] = z;
            }
        }
    }
}
