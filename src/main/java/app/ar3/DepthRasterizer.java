/*
 * Rasterizes triangles into a depth grid whose longer side is 1024 cells, keeping the largest
 * depth seen per cell. The constructor sizes the grid from the MeasureState's screen size and
 * fills it with negative infinity. Each rasterize call projects three points onto the source's
 * horizontal and vertical axes and tests every cell centre in their bounding box with barycentric
 * weights. Covered cells take the depth interpolated along the source's depth axis.
 */
package app.ar3;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class DepthRasterizer {
    public DepthRasterizer(MeasureState measureState) {
        this.source = measureState;
        int i = measureState.width;
        int i2 = measureState.height;
        // Example: a 2000 by 1000 source gives scale 0.512, so the grid is 1024 by 512.
        this.scale = 1024.0f / Math.max(i, i2);
        // The ceiling and the floor of 1 keep each dimension at least one cell.
        this.width = Math.max(1, (int) ((float) Math.ceil(i * this.scale)));
        this.height = Math.max(1, (int) ((float) Math.ceil(i2 * this.scale)));
        this.buffer = new float[this.width * this.height];
        float[] fArr = this.buffer;
        Arrays.fill(fArr, 0, fArr.length, Float.NEGATIVE_INFINITY);
    }

    public final float scaledX(float[] a) {
        MeasureState source = this.source;
        // Takes the point's coordinate on the projection's horizontal axis, maps it to screen
        // space, then scales it to grid cells.
        return source.toScreenX(a[source.projection.horizontalAxis]) * this.scale;
    }

    public final float scaledY(float[] a) {
        MeasureState source = this.source;
        return source.toScreenY(a[source.projection.verticalAxis]) * this.scale;
    }

    public final void rasterize(float[] f, float[] f2, float[] f3) {
        Intrinsics.checkNotNullParameter(f, "a");
        Intrinsics.checkNotNullParameter(f2, "b");
        Intrinsics.checkNotNullParameter(f3, "c");
        float scaledX = scaledX(f);
        float scaledY = scaledY(f);
        float scaledX2 = scaledX(f2);
        float scaledY2 = scaledY(f2);
        float scaledX3 = scaledX(f3);
        float scaledY3 = scaledY(f3);
        float f4 = scaledX2 - scaledX;
        float f5 = scaledY3 - scaledY;
        float f6 = scaledY2 - scaledY;
        float f7 = scaledX3 - scaledX;
        // Twice the signed triangle area. Dividing the weights by it makes them work for either
        // winding.
        float f8 = (f4 * f5) - (f6 * f7);
        // Skip degenerate triangles.
        if (Math.abs(f8) < 1e-07) {
            return;
        }
        // The bounding box is clamped to the grid. A box wholly off the grid horizontally gives
        // iMax > iMin, so no column is visited.
        int iMax = Math.max(0, (int) ((float) Math.floor(Math.min(scaledX, Math.min(scaledX2, scaledX3)))));
        int iMin = Math.min(this.width - 1, (int) ((float) Math.ceil(Math.max(scaledX, Math.max(scaledX2, scaledX3)))));
        int iMax2 = Math.max(0, (int) ((float) Math.floor(Math.min(scaledY, Math.min(scaledY2, scaledY3)))));
        int iMin2 = Math.min(this.height - 1, (int) ((float) Math.ceil(Math.max(scaledY, Math.max(scaledY2, scaledY3)))));
        if (iMax2 > iMin2) {
            return;
        }
        while (true) {
            if (iMax <= iMin) {
                int i = iMax;
                while (true) {
                    // The weights are evaluated at cell centres (+0.5). f11 is the weight of b and
                    // f10 the weight of c; a's weight is 1 minus both.
                    float f9 = (((i + 0.5f) - scaledX) * f5) - (((iMax2 + 0.5f) - scaledY) * f7);
                    float f10 = ((((iMax2 + 0.5f) - scaledY) * f4) - (((i + 0.5f) - scaledX) * f6)) / f8;
                    float f11 = f9 / f8;
                    // The small tolerance counts cells on a shared edge as inside both
                    // neighbouring triangles.
                    if (!(f11 < -1.0E-5f) && !(f10 < -1.0E-5f) && !(f11 + f10 > 1.00001f)) {
                        float fInterpolate = ((f2[this.source.depthAxis()] - f[this.source.depthAxis()]) * f11) + f[this.source.depthAxis()];
                        // depth = a + (b − a)·f11 + (c − a)·f10. Example: depths 0, 2, 4 at
                        // weights 0.25 and 0.5 give 2.5.
                        float fInterpolate2 = ((f3[this.source.depthAxis()] - f[this.source.depthAxis()]) * f10) + fInterpolate;
                        int i2 = (iMax2 * this.width) + i;
                        float[] fArr = this.buffer;
                        // Only a larger depth overwrites, so the order in which triangles are
                        // drawn does not change the result.
                        if (fInterpolate2 > fArr[i2]) {
                            fArr[i2] = fInterpolate2;
                        }
                    }
                    if (i == iMin) {
                        break;
                    } else {
                        i++;
                    }
                }
            }
            if (iMax2 == iMin2) {
                return;
            } else {
                iMax2++;
            }
        }
    }

    public final MeasureState source;
    public final int width;
    public final int height;
    public final float[] buffer;
    public final float scale;
}
