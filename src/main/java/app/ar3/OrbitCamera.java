/*
 * Keeps an orbit-style camera over a bounding box. updateRotation turns pitch and yaw into view,
 * up and side direction components. resize works out a fitting distance from the box size and
 * viewport aspect, and moveTo places the position along the side direction, clamped between a near
 * plane and the fit distance. All state is in plain public fields with nothing recomputed on its
 * own, so after changing angles or bounds the caller must call updateRotation or resize. The
 * constructor starts from a 2-unit cube and ends with reset.
 */
package app.ar3;

import com.example.bim_inspector.ui.BoundingBox;

import java.util.Iterator;
import java.util.List;

import app.ar.MatrixBuffers;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class OrbitCamera {
    /**
     * When null, moveTo uses the clamped depth as the distance and resize re-places the position.
     * When set, indices 0 to 2 give the reference point for the distance, and resize leaves the
     * position alone.
     */
    public double[] anchor;
    /**
     * Incremented by every resize call, including the one made inside reset.
     */
    public long version;
    public double posX;
    public double posY;
    public double posZ;
    public double pitch;
    public double viewY;
    public double viewZ;
    public double upY;
    public double sideX;
    public double sideY;
    public BoundingBox bounds;
    public int width;
    public int height;
    public double radius;
    public double fitDistance;
    public boolean autoFit;
    public double distance;
    public double yaw;
    public double viewX;
    public double upX;
    public double sideZ;
    public final MatrixBuffers samples;
    /**
     * The tangent of 22.5 degrees, about 0.414.
     */
    public final double fovTan;

    /**
     * Visits the eight box corners. Each corner offset from the box center is projected onto the
     * view and up components, divided by the horizontal or vertical tangent, and added to its
     * depth along the side direction. The largest result wins. Because the loop starts from
     * fitDistance, the result is never below it. The 0.9 factor narrows the tangent, leaving a
     * margin.
     */
    public final double computeFitDistance() {
        double tan = this.fovTan * 0.9F;
        double aspect = this.width * tan / this.height;
        double max = this.fitDistance;
        for (Number x : (List<? extends Number>) ArraysKt.asList(new Float[]{this.bounds.getMinX(), this.bounds.getMaxX()})) {
            float xValue = x.floatValue();
            for (Number y : (List<? extends Number>) ArraysKt.asList(new Float[]{this.bounds.getMinY(), this.bounds.getMaxY()})) {
                float yValue = y.floatValue();
                for (Number z : (List<? extends Number>) ArraysKt.asList(new Float[]{this.bounds.getMinZ(), this.bounds.getMaxZ()})) {
                    float zValue = z.floatValue();
                    double centerX = xValue - this.bounds.getCenterX();
                    float offsetY = yValue - this.bounds.getCenterY();
                    float offsetZ = zValue - this.bounds.getCenterZ();
                    double centerY = offsetY;
                    double centerZ = offsetZ;
                    double depth = this.projectDepth(xValue, yValue, zValue);
                    double horizontal = Math.abs(this.viewY * centerZ + (0.0 * centerY + centerX * this.viewX)) / aspect;
                    double vertical = Math.abs(this.upY * centerZ + (this.upX * centerY + this.viewZ * centerX)) / tan;
                    max = Math.max(max, Math.max(horizontal, vertical) + depth);
                }
            }
        }
        return max;
    }

    /**
     * Returns minus half the box extent along the side direction, plus twice max(radius*0.001,
     * 1e-5). With side (0, 0, 1), a 2-unit box and radius 1.732, that is -1 + 0.003464 =
     * -0.996536.
     */
    public final double computeNearPlane() {
        double halfExtent = -(Math.abs(this.sideZ) * this.bounds.getSizeZ() + (Math.abs(this.sideY) * this.bounds.getSizeY() + Math.abs(this.sideX) * this.bounds.getSizeX())) * 0.5;
        return Math.max(this.radius * 0.001, 1e-05) * 2 + halfExtent;
    }

    /**
     * Without an anchor the step is 5% of the radius, at least 0.001. With an anchor it is 0.5% of
     * the radius, clamped to between 0.05 and 0.25. For example, radius 10 gives 0.5 or 0.05.
     */
    public final double computeZoomStep() {
        return this.anchor == null ? Math.max(this.radius * 0.05, 0.001) : RangesKt.coerceIn(this.radius * 0.005, 0.05, 0.25);
    }

    /**
     * Finds the target's depth along the side direction, measured from the box center, and clamps
     * it. The distance is the clamped depth, or the anchor-relative depth plus the clamp
     * correction, but never below the zoom step. With no anchor and no clamping, diff equals
     * -dist, so the position ends up dist behind the target along the side direction.
     */
    public final void moveTo(double x, double y, double z) {
        double depth = this.projectDepth(x, y, z);
        // Kotlin's coerceIn throws IllegalArgumentException when the near plane exceeds the fit
        // distance, so the box and fitDistance must keep near at or below far.
        double coerce = RangesKt.coerceIn(depth, this.computeNearPlane(), this.computeFitDistance());
        double[] a = this.anchor;
        double dist;
        if (a != null) {
            double alongX = (x - a[0]) * this.sideX;
            double alongXY = (y - a[1]) * this.sideY + alongX;
            dist = Math.max((z - a[2]) * this.sideZ + alongXY + coerce - depth, this.computeZoomStep());
        } else {
            dist = Math.max(coerce, this.computeZoomStep());
        }
        this.distance = dist;
        double diff = coerce - depth - dist;
        this.posX = this.sideX * diff + x;
        this.posY = this.sideY * diff + y;
        this.posZ = this.sideZ * diff + z;
    }

    public final double projectDepth(double x, double y, double z) {
        double alongX = (x - this.bounds.getCenterX()) * this.sideX;
        double alongXY = (y - this.bounds.getCenterY()) * this.sideY + alongX;
        return (z - this.bounds.getCenterZ()) * this.sideZ + alongXY;
    }

    /**
     * Clears the anchor, centres the position on the box, sets pitch 0 and yaw 35, and rebuilds
     * the direction components. Because autoFit is set, the final resize only sets distance to the
     * new fitted value.
     */
    public final void reset() {
        this.anchor = null;
        this.posX = this.bounds.getCenterX();
        this.posY = this.bounds.getCenterY();
        this.posZ = this.bounds.getCenterZ();
        this.pitch = 0.0;
        this.yaw = 35.0;
        this.updateRotation();
        this.autoFit = true;
        this.resize(this.width, this.height);
    }

    public final void resize(int newWidth, int newHeight) {
        // The counter moves before any validation, so a resize that throws has still advanced it.
        this.version += 1L;
        // Sizes below 1 are raised to 1, so the aspect never divides by zero. A 0 x 0 view becomes
        // 1 x 1 with aspect 1.
        if (newWidth < 1) newWidth = 1;
        this.width = newWidth;
        if (newHeight < 1) newHeight = 1;
        this.height = newHeight;
        BoundingBox box = this.bounds;
        float aspect = (float) newWidth / newHeight;
        Intrinsics.checkNotNullParameter(box, "box");
        // Throws "Failed requirement." for an aspect that is not finite or not above zero. The two
        // checks on 35 test a constant and always pass.
        if (!(Math.abs(aspect) <= Float.MAX_VALUE) || !(aspect > 0.0F) || !(Math.abs(35.0F) <= Float.MAX_VALUE)
                || !(Math.abs(35.0F) < 90.0F)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Each box size must be finite and at least zero. NaN fails as well, because every
        // comparison with NaN is false.
        List sizes = ArraysKt.toList(new Float[]{box.getSizeX(), box.getSizeY(), box.getSizeZ()});
        if (!sizes.isEmpty()) {
            Iterator iterator = sizes.iterator();
            while (iterator.hasNext()) {
                float size = ((Number) iterator.next()).floatValue();
                if (!(Math.abs(size) <= Float.MAX_VALUE) || !(size >= 0.0F)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
        }
        // The fit uses a fixed 35-degree tilt and the 22.5-degree half angle times 0.9, not the
        // current pitch and yaw. It combines half the horizontal diagonal (x and z) with half the
        // height. The side, top and bottom fits and a floor of 0.01 are compared, and the largest
        // one wins.
        double halfFootprint = Math.hypot(box.getSizeX(), box.getSizeZ()) * 0.5;
        double halfHeight = box.getSizeY() * 0.5;
        double tiltRadians = Math.toRadians(35.0F);
        double cos = Math.cos(tiltRadians);
        double sin = Math.sin(tiltRadians);
        double tan = Math.tan(Math.toRadians(22.5)) * 0.9F;
        double sideFit = Math.hypot(cos, 1.0 / (aspect * tan)) * halfFootprint;
        double fit = Math.abs(sin) * halfHeight + sideFit;
        double sinRatio = sin / tan;
        double nearFootprint = Math.abs(cos - sinRatio) * halfFootprint;
        double cosRatio = cos / tan;
        double topFit = Math.abs(sin + cosRatio) * halfHeight + nearFootprint;
        double farFootprint = Math.abs(cos + sinRatio) * halfFootprint;
        double bottomFit = Math.abs(sin - cosRatio) * halfHeight + farFootprint;
        double[] candidates = new double[3];
        int index = 0;
        candidates[0] = topFit;
        candidates[1] = bottomFit;
        candidates[2] = 0.01;
        for (; index < 3; index++) {
            fit = Math.max(fit, candidates[index]);
        }
        // The fit is narrowed to float and must still be finite before it is stored.
        float fitValue = (float) fit;
        if (!(Math.abs(fitValue) <= Float.MAX_VALUE)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        double fitDist = this.fitDistance = fitValue;
        // With autoFit on, the position is left alone and only the distance changes. Otherwise,
        // with no anchor, the point distance ahead along the side direction becomes the target,
        // and moveTo clamps around it again.
        if (this.autoFit) {
            this.distance = fitDist;
            return;
        }
        if (this.anchor == null) {
            double x = this.posX + this.sideX * this.distance;
            double y = this.posY + this.sideY * this.distance;
            double z = this.sideZ * this.distance + this.posZ;
            this.moveTo(x, y, z);
        }
    }

    /**
     * pitch and yaw are in degrees. For example, pitch 0 and yaw 35 give side (0, about 0.574,
     * about 0.819), a unit vector, along with viewX 1 and upX about 0.819.
     */
    public final void updateRotation() {
        double h = Math.toRadians(this.pitch);
        double i = Math.toRadians(this.yaw);
        this.viewX = Math.cos(h);
        this.viewY = -Math.sin(h);
        double a = -Math.sin(h);
        this.viewZ = Math.sin(i) * a;
        this.upX = Math.cos(i);
        double b = -Math.cos(h);
        this.upY = Math.sin(i) * b;
        this.sideX = Math.cos(i) * Math.sin(h);
        this.sideY = Math.sin(i);
        this.sideZ = Math.cos(i) * Math.cos(h);
    }

    /**
     * The default box runs from -1 to 1 on each axis. The radius is half its diagonal, sqrt(4 + 4
     * + 4)*0.5, about 1.732, with a floor of 0.001.
     */
    public OrbitCamera() {
        BoundingBox box = new BoundingBox(-1.0F, 1.0F, -1.0F, 1.0F, -1.0F, 1.0F);
        this.bounds = box;
        this.width = 1;
        this.height = 1;
        double sizeX = box.getSizeX();
        double exponent = 2;
        double sizeXSquared = Math.pow(sizeX, exponent);
        double sumXY = Math.pow(box.getSizeY(), exponent) + sizeXSquared;
        float dist = (float) (Math.sqrt(Math.pow(box.getSizeZ(), exponent) + sumXY) * 0.5);
        this.radius = dist < 0.001F ? 0.001F : dist;
        this.fitDistance = 5.0;
        this.autoFit = true;
        this.distance = 5.0;
        this.yaw = 35.0;
        this.viewX = 1.0;
        this.upX = 1.0;
        // reset overwrites these direction values through updateRotation. reset needs bounds,
        // width, height and fovTan in place first, so it must come last.
        this.sideZ = 1.0;
        this.samples = new MatrixBuffers(9);
        this.fovTan = Math.tan(Math.toRadians(22.5));
        this.reset();
    }
}
