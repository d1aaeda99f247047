/*
 * Turns a point array into one screen coordinate using the MeasureState's projection axes, with
 * kind selecting which axis is read.
 */
package app.ar3;

import kotlin.jvm.functions.Function1;

public final class FloatArrayMapper implements Function1 {
    public final int kind;
    public final MeasureState source;

    public FloatArrayMapper(MeasureState measureState, int kind) {
        this.kind = kind;
        this.source = measureState;
    }

    @Override
    public final Object invoke(Object obj) {
        float[] point = (float[]) obj;
        MeasureState source = this.source;
        // Kinds 1, 3 and 4 read the horizontal axis and convert it to screen X; every other kind
        // gives screen Y.
        switch (this.kind) {
            case 1:
            case 3:
            case 4:
                return source.toScreenX(point[source.projection.horizontalAxis]);
            default:
                return source.toScreenY(point[source.projection.verticalAxis]);
        }
    }
}
