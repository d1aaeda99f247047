/*
 * Function turning a 3D point into one screen coordinate of the request's view: action 0 yields X
 * from the projection's horizontal axis, any other action yields Y from its vertical axis.
 */
package app.ar3;

public final class PointCoordinateMapper implements kotlin.jvm.functions.Function1 {
    public final int action;

    public final Request owner;

    public PointCoordinateMapper(Request request, int i) {
        this.action = i;
        this.owner = request;
    }

    @Override
    public final Object invoke(Object obj) {
        int v = action;
        float[] selectedFace = (float[]) obj;
        float coordinate;
        switch (v) {
            case 0:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(selectedFace, "it");
                MeasureState viewTransform = owner.view;
                // The point is indexed by axis number, e.g. horizontalAxis 2 reads point[2], so
                // the array needs at least that many entries.
                coordinate = viewTransform.toScreenX(selectedFace[viewTransform.projection.horizontalAxis]);
                break;
            default:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(selectedFace, "it");
                MeasureState viewTransform2 = owner.view;
                coordinate = viewTransform2.toScreenY(selectedFace[viewTransform2.projection.verticalAxis]);
                break;
        }
        return coordinate;
    }
}
