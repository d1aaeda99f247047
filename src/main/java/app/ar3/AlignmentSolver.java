/*
 * Fits a transform that maps each alignment element's model point onto its measured target, then
 * reports through the controller's hitSnapshot callback. The exact mode wraps every element in a
 * SurfaceObservation (its triangles, model point, target and neighbor list) for Calibrator. The
 * approximate mode passes only the point pairs to AppUtils.computeCalibrationTransform. Success
 * posts a PreviewTask holding a ReferenceSolution and the result, and failure posts a ModeContext
 * with the error text and whether the approximate solve would pass. targets and neighbors are read
 * by the same index as elements.
 */
package app.ar3;

import app.ar.ReferenceSolution;
import app.qr.AlignmentResult;
import app.qr.Calibrator;
import app.qr.SurfaceObservation;
import app.qr.Vector3;
import app.support.AppUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

/** Solves the element alignment and hands the result or the rejection to the controller. */
public final class AlignmentSolver implements Runnable {
    public final List elements;
    public final boolean approximate;
    public final ArrayList targets;
    public final ElementAlignmentController context;
    public final ArrayList anchors;
    public final ArrayList bounds;
    public final ArrayList neighbors;
    public final int index;

    public AlignmentSolver(List list, boolean approximate, ArrayList arrayList, ElementAlignmentController context, ArrayList arrayList2, ArrayList arrayList3, ArrayList arrayList4, int index) {
        this.elements = list;
        this.approximate = approximate;
        this.targets = arrayList;
        this.context = context;
        this.anchors = arrayList2;
        this.bounds = arrayList3;
        this.neighbors = arrayList4;
        this.index = index;
    }

    @Override
    public final void run() {
        List list = this.elements;
        boolean approx = this.approximate;
        ArrayList arrayList = this.targets;
        ElementAlignmentController context = this.context;
        ArPlacementCallback frameCallback = context.hitSnapshot;
        Function1 function1 = context.logger;
        ArrayList arrayList2 = this.anchors;
        ArrayList arrayList3 = this.bounds;
        ArrayList arrayList4 = this.neighbors;
        int index = this.index;

        Exception failure;
        try {
            // Model points are the first three floats of each target's point array, kept in
            // element order so that index i pairs with targets.get(i).
            ArrayList arrayList5 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                float[] point = ((ElementAlignmentTarget) iterator.next()).point;
                arrayList5.add(new Vector3(point[0], point[1], point[2]));
            }
            AlignmentResult result;
            if (!approx) {
                IntRange range = CollectionsKt.getIndices(list);
                ArrayList arrayList7 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                // A targets or neighbors list shorter than elements throws
                // IndexOutOfBoundsException here, and the catch turns that into a rejection.
                for (int i : range) {
                    arrayList7.add(new SurfaceObservation(((ElementAlignmentTarget) list.get(i)).createTriangles(),
                            (Vector3) arrayList5.get(i), (Vector3) arrayList.get(i), (List) arrayList4.get(i)));
                }
                result = Calibrator.calibrate(arrayList7);
            } else {
                result = AppUtils.computeCalibrationTransform(arrayList5, arrayList);
            }
            // worst is multiplied by 1000 for the log, treating it as metres: a worst of 0.0042 is
            // logged as worstMm=4.2.
            function1.invoke("element alignment solved approximate=" + approx + " worstMm=" + result.worst * 1000);
            // CollectionsKt.first throws NoSuchElementException on an empty element list. Like any
            // other Exception in this block, it ends in the rejection path.
            ReferenceSolution buffers = new ReferenceSolution(result.matrix, arrayList2, arrayList3, ((ElementAlignmentTarget) CollectionsKt.first(list)).point);
            frameCallback.invoke(new PreviewTask(context, index, buffers, approx, list, result));
            return;
        } catch (Exception e) {
            // On interruption the interrupt flag is restored and nothing is posted, so the
            // controller receives neither a preview nor a rejection.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                return;
            }
            failure = e;
        }
        String message = failure.getMessage();
        if (message == null) message = "Не удалось сопоставить элементы";
        function1.invoke("element alignment rejected approximate=" + approx + " reason=" + message);
        // Tells the controller whether the approximate solve would still succeed.
        boolean approximateAvailable;
        // Only a failed exact solve probes the approximate one. Any Throwable becomes a
        // Result.Failure, so availability is true exactly when computeCalibrationTransform returns
        // without throwing.
        if (!approx) {
            Object mapCalibration;
            try {
                ArrayList arrayList5 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    float[] point = ((ElementAlignmentTarget) iterator.next()).point;
                    arrayList5.add(new Vector3(point[0], point[1], point[2]));
                }
                mapCalibration = AppUtils.computeCalibrationTransform(arrayList5, arrayList);
            } catch (Throwable th) {
                mapCalibration = ResultKt.createFailure(th);
            }
            approximateAvailable = !(mapCalibration instanceof Result.Failure);
        } else {
            approximateAvailable = false;
        }
        frameCallback.invoke(new ModeContext(context, index, message, approximateAvailable));
    }
}
