/*
 * Runnable that carries one snapshot of camera and calibration state and, when run, pushes it into
 * the plan view: it replaces the markers, sets position, direction and tracking, chooses a status
 * line and redraws. It does nothing if the activity is destroyed or no longer in plane mode, and
 * otherwise requires the activity's planController to be set.
 */
package app.ar3;

import android.widget.TextView;

import com.example.bim_inspector.ui.ARPlacementActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PlacementStatusUpdater implements Runnable {
    public final ARPlacementActivity activity;
    public final List anchors;
    public final float[] position;
    public final float[] direction;
    public final boolean tracking;
    public final boolean linked;
    public final Float distanceX;
    public final Float distanceZ;
    public final ArrayList selection;

    public PlacementStatusUpdater(ARPlacementActivity activity, List anchors, float[] position, float[] direction, boolean tracking, boolean linked, Float distanceX, Float distanceZ, ArrayList selection) {
        this.activity = activity;
        this.anchors = anchors;
        this.position = position;
        this.direction = direction;
        this.tracking = tracking;
        this.linked = linked;
        this.distanceX = distanceX;
        this.distanceZ = distanceZ;
        this.selection = selection;
    }

    @Override
    public final void run() {
        // All values were captured at construction, so the update reflects the state at that
        // moment, not when it runs.
        PlacementStatusUpdater.updateStatus(this.activity, this.anchors, this.position, this.direction, this.tracking, this.linked, this.distanceX, this.distanceZ, this.selection);
    }

    private static final void updateStatus(ARPlacementActivity activity, List<CalibrationObservation> anchors, float[] position, float[] direction, boolean tracking, boolean linked, Float distanceX, Float distanceZ, ArrayList selection) {
        int defaultIndex = ARPlacementActivity.DEFAULT_INDEX;
        if (activity.isDestroyed() || !activity.planeMode) {
            return;
        }

        PlanPanel controller = activity.planController;
        if (controller == null) {
            Intrinsics.throwUninitializedPropertyAccessException("planController");
            throw null;
        }

        ModelView modelView2 = controller.modelView;
        // collectionSizeOrDefault uses the size of anchors as capacity, or 10 if it is not a
        // Collection.
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(anchors, 10));
        Iterator<CalibrationObservation> it = anchors.iterator();
        while (it.hasNext()) {
            CalibrationObservation observation = it.next();
            arrayList2.add(observation.marker);
        }

        // The marker list is rebuilt from anchors on every run, one marker per observation in the
        // same order.
        modelView2.setMarkers(arrayList2);

        PlanPanel controller2 = activity.planController;
        if (controller2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("planController");
            throw null;
        }

        boolean wideSearch = activity.wideAnchorSearch;
        int markerCount = selection.size();
        boolean noActiveAnchors = activity.activeAnchors.isEmpty();
        boolean noAnchors = anchors.isEmpty();
        TextView statusView = controller2.statusText;
        ModelView modelView3 = controller2.modelView;
        modelView3.setPosition(position);
        modelView3.setDirection(direction);
        // Tracking is shown only when the camera tracks and a position exists.
        modelView3.setTracking(tracking && position != null);
        // Checks in order: no tracking; no position; linked with no anchors; then, if unlinked or
        // with no active anchors, a linked or manual message; otherwise the QR line with XY, Z and
        // marker count. Distances are multiplied by 1000 and printed without decimals, so 0.0123
        // shows as 12, and a null distance prints a placeholder. The count comes from the size of
        // selection, with the singular form only for exactly one.
        String status = !tracking ? "Камера · восстановите обзор для определения позиции" : position == null ? "Камера · ожидаем размещение модели" : (linked && noAnchors) ? "Привязка по опорам · проверьте совмещение на объекте" : (!linked || noActiveAnchors) ? linked ? "QR-привязка · " + (wideSearch ? "расхождение " : "в плане ") + (distanceX != null ? String.format("%.0f мм", Float.valueOf(distanceX.floatValue() * 1000.0f)) : "не определено") + (wideSearch ? "" : " · Z вручную") : "Ручная привязка · положение приблизительное" : "QR · XY " + (distanceX != null ? String.format("%.0f мм", Float.valueOf(distanceX.floatValue() * 1000.0f)) : "—") + " · Z " + (distanceZ != null ? String.format("%.0f мм", Float.valueOf(distanceZ.floatValue() * 1000.0f)) : "—") + (markerCount == 1 ? " (1 метка)" : " (" + markerCount + " меток)");
        // Text is set only when it changed, which avoids a redundant update on each run.
        if (!Intrinsics.areEqual(statusView.getText().toString(), status)) {
            statusView.setText(status);
        }

        // The redraw is requested even when the text is unchanged, since the markers and position
        // were replaced.
        modelView3.requestRedraw();
    }
}
