package app.worker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.example.bim_inspector.ui.BoundingBox;
import com.google.android.material.button.MaterialButton;
import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

import app.qr.ArPoseResult;
import app.qr.Detection;
import app.qr.QrMarker;
import app.qr.TrackingLog;

import app.ar3.ARPlacementTask;
import app.ar3.Axes;
import app.ar3.CalibrationObservation;
import app.ar3.CalibrationResultUpdater;
import app.ar3.ElementAlignmentController;
import app.ar3.Marker;
import app.ar3.MeasureView;
import app.ar3.ModelRenderer;
import app.ar3.PlacementMode;
import app.ar3.PlanGeometry;
import app.ar3.RenderKey;

import app.dispatch.SwitchTask;
import app.support.AppUtils;
import app.common.HashUtils;

// Runs one of several deferred tasks, selected by kind.
public final class TaskRunnable implements Runnable
{
    /**
     * kind picks the branch in run(): 0 delivers a profile-writer result to its
     * DiagnosticsCallback, 1 a session-checked callback, 2 a QR calibration step, 3 an instruction update, 4 a silhouette render, and any
     * other value installs a rendered bitmap. value is a code, session, generation or count
     * depending on kind.
     */
    public final int kind;
    public final int value;
    public final Object target;
    public final Object payload;

    /**
     * The three constructors differ only in argument order and all set the same four fields.
     */
    public TaskRunnable(
            int value,
            KeyEvent.Callback target, Object payload,
            int kind)
    {
        this.kind = kind;
        this.value = value;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run()
    {
        switch (kind)
        {
        case 0:
            // profileinstaller's DeviceProfileWriter result delivery (library code, moved to
            // TaskRunnableLibraryParts); no app code creates kind 0.
            throw new IllegalStateException("TaskRunnable kind 0 is a library part");

        case 1:
            ElementAlignmentController controller = (ElementAlignmentController) target;
            int session = this.value;
            Function0 callback = (Function0) this.payload;
            // A callback from a session that is no longer current is dropped without running.
            if (controller.isSessionCurrent(session))
                callback.invoke();
            break;

        case 2:
            int generation = this.value;
            ARPlacementActivity activity = (ARPlacementActivity) this.target;
            final Detection detection = (Detection) this.payload;
            // A generation change means the activity moved on after this detection was queued, so
            // its anchor is detached and not kept.
            if (generation != activity.detachGeneration.get())
            {
                detection.anchor.detach();
                activity.runOnUiThread(new ARPlacementTask(activity, 25));
            }
            else if (activity.mode == PlacementMode.CALIBRATION && activity.cameraFlag && detection.anchor.getTrackingState() == TrackingState.TRACKING)
            {
                // A detection is accepted only in calibration mode, with cameraFlag set and its
                // anchor tracking; otherwise it is detached further down.
                activity.placedAnchors.add(detection);
                TrackingLog logger2 = activity.lazyLogger.getValue();
                logger2.log("qr user accepted");
                // Calibration needs two placed markers, or one when a previous QR matrix exists
                // and plane assistance is off. Otherwise task 26 is posted and the detections stay
                // placed.
                if (!activity.heightMode && (activity.placedAnchors.size() >= 2 || (activity.qrAnchorMatrix != null && !activity.planeAssisted)))
                {
                    if (!activity.proAccess || activity.heightMode || activity.placedAnchors.isEmpty() || activity.mode != PlacementMode.CALIBRATION)
                        return;
                    boolean ignoreHeight = activity.ignoreHeight;
                    try
                    {
                        // Works on a snapshot, so clearing placedAnchors later does not disturb
                        // these loops.
                        final List<Detection> detections = CollectionsKt.toList(activity.placedAnchors);
                        final boolean hasExistingQr = activity.qrAnchorMatrix != null;
                        // Earlier observations take part only when a previous QR calibration
                        // exists.
                        final List<CalibrationObservation> existing = hasExistingQr ? activity.recordedAnchors : CollectionsKt.<CalibrationObservation>emptyList();
                        for (Detection det : detections)
                        {
                            CalibrationObservation match = null;
                            for (CalibrationObservation obs : existing)
                            {
                                if (Intrinsics.areEqual(obs.marker.id, det.marker.id))
                                {
                                    match = obs;
                                    break;
                                }
                            }
                            if (match != null)
                            {
                                // A re-scanned id must keep all three model coordinates within
                                // 0.001. Otherwise the throw reaches the catch below, which rolls
                                // back the placed detections.
                                for (int idx : new IntRange(0, 2))
                                {
                                    float modelCoord = match.marker.point[idx];
                                    float newCoord = (new float[]{
                                            det.marker.x, det.marker.y, det.marker.z
                                    })[idx];
                                    if (!(Math.abs(modelCoord - newCoord) < 0.001f))
                                        throw new IllegalArgumentException("У метки " + det.marker.id + " изменены координаты. Проверьте, что QR относится к этой модели");
                                }
                            }
                        }
                        List<String> markerIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(detections, 10));
                        Iterator<Detection> producedObj = detections.iterator();
                        while (producedObj.hasNext())
                            markerIds.add(producedObj.next().marker.id);
                        // Rebuilds the observation list. With existing A,B and scanned B,C, kept
                        // is [A] and allObs is [A, B(new), C].
                        Set<String> idSet = new LinkedHashSet<>(markerIds);
                        List<CalibrationObservation> kept = new ArrayList<>();
                        Iterator<CalibrationObservation> iterator = existing.iterator();
                        while (iterator.hasNext())
                        {
                            CalibrationObservation element = iterator.next();
                            boolean predicateResult = idSet.contains(element.marker.id);
                            if (true != predicateResult)
                                kept.add(element);
                        }
                        List<Detection> detections_iter = detections;
                        List<CalibrationObservation> merged = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(detections_iter, 10));
                        Iterator<Detection> detections_iter_ = detections_iter.iterator();
                        while (detections_iter_.hasNext())
                        {
                            Detection d = detections_iter_.next();
                            QrMarker qmarker = d.marker;
                            Anchor anchor_d = d.anchor;
                            Marker mark = new Marker(qmarker.id, new float[]{qmarker.x, qmarker.y, qmarker.z});
                            merged.add(new CalibrationObservation(mark, anchor_d));
                        }
                        List<CalibrationObservation> allObs = CollectionsKt.plus(kept, merged);
                        List<Detection> detections_iter_2 = detections;
                        // Every new detection must still be tracking. Older observations may have
                        // lost tracking and are only filtered out below.
                        if (!detections_iter_2.isEmpty())
                        {
                            Iterator<Detection> itDetCheck = detections_iter_2.iterator();
                            while (itDetCheck.hasNext())
                            {
                                Detection det = itDetCheck.next();
                                if (det.anchor.getTrackingState() != TrackingState.TRACKING)
                                    throw new IllegalArgumentException("Дождитесь восстановления tracking QR-маркера");
                            }
                        }
                        final List<CalibrationObservation> trackedObservations = new ArrayList<>();
                        for (CalibrationObservation co : allObs)
                        {
                            if (co.anchor.getTrackingState() == TrackingState.TRACKING)
                                trackedObservations.add(co);
                        }
                        int tracked_n = trackedObservations.size();

                        // Logging only: horizontal X/Z distance for each unordered pair. Model
                        // offsets dx=3, dz=4 give modelDist 5.
                        for (int i_pair = 0; i_pair < tracked_n; ++i_pair)
                        {
                            for (int j_pair = 0; j_pair < i_pair; ++j_pair)
                            {
                                CalibrationObservation obs_i = trackedObservations.get(i_pair);
                                CalibrationObservation obs_j = trackedObservations.get(j_pair);
                                Pose pose_i = obs_i.anchor.getPose();
                                Pose pose_j = obs_j.anchor.getPose();
                                float dx_model = obs_i.marker.point[0] - obs_j.marker.point[0];
                                float dz_model = obs_i.marker.point[2] - obs_j.marker.point[2];
                                double modelDist = Math.hypot(dx_model, dz_model);
                                double arDist = Math.hypot(pose_i.tx() - pose_j.tx(), pose_i.tz() - pose_j.tz());
                                float modelDistF = (float) modelDist;
                                float arDistF = (float) arDist;
                                float delta = arDistF - modelDistF;
                                TrackingLog logger_base = activity.lazyLogger.getValue();
                                logger_base.log("qr baseline model=" + modelDistF + " measured=" + arDistF + " difference=" + delta + " ignoreHeight=" + ignoreHeight);
                            }
                        }
                        // A single tracked marker on top of an existing calibration corrects the
                        // current matrix instead of solving a full leveling transform.
                        final boolean secondaryUpdate = hasExistingQr && (trackedObservations.size() == 1);
                        final ArPoseResult result;
                        if (secondaryUpdate)
                        {
                            ModelRenderer renderer = activity.modelRenderer;
                            float[] currentArToModel = renderer != null ? renderer.getAnchorMatrixCopy() : null;
                            if (currentArToModel == null)
                                throw new IllegalStateException("\u0414\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043c\u043e\u0434\u0435\u043b\u0438");
                            try
                            {
                                result = AppUtils.computeQrCorrection(
                                        trackedObservations.get(0).marker.point,
                                        trackedObservations.get(0).anchor.getPose().getTranslation(),
                                        currentArToModel,
                                        ignoreHeight);
                            }
                            catch (IllegalArgumentException e)
                            {
                                // This return bypasses the outer catch, so placedAnchors and
                                // recordedAnchors are left untouched and the flow switches to
                                // plane assistance.
                                activity.planeAssisted = true;
                                activity.runOnUiThread(new ARPlacementTask(activity, 27));
                                return;
                            }
                        }
                        else
                        {
                            ModelRenderer placedRenderer = activity.modelRenderer;
                            float[] currentAnchorMat = placedRenderer != null ? placedRenderer.getAnchorMatrixCopy() : null;
                            if (currentAnchorMat == null)
                                throw new IllegalStateException("\u0414\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u0440\u0430\u0437\u043c\u0435\u0449\u0435\u043d\u0438\u044f \u043c\u043e\u0434\u0435\u043b\u0438");
                            ModelRenderer boundsRenderer = activity.modelRenderer;
                            BoundingBox bb = boundsRenderer != null ? boundsRenderer.bounds : null;
                            // Vertical centre of the model bounds, for example minY 0 and maxY 3
                            // give 1.5. It is 0 when there are no bounds.
                            float cy = bb != null ? (0.5f * (bb.getMinY() + bb.getMaxY())) : 0.0f;
                            float dotY = currentAnchorMat[5];
                            float tyMat = currentAnchorMat[13];
                            float heightFromMatrix = HashUtils.computeHeight(dotY, 1.0f, cy, tyMat);
                            List<float[]> points = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(trackedObservations, 10));
                            for (CalibrationObservation co_t : trackedObservations)
                                points.add(co_t.marker.point);
                            List<float[]> translations = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(trackedObservations, 10));
                            for (CalibrationObservation co_t : trackedObservations)
                                translations.add(co_t.anchor.getPose().getTranslation());
                            result = AppUtils.computeLevelingTransform(points, translations, activity.gridSpacing, heightFromMatrix, ignoreHeight);
                        }

                        // A rejected transform throws before any activity state is changed.
                        if (!activity.modelSettings.allowsBeforeCalibration(result.modelToAr))
                            throw new IllegalStateException("\u0414\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u043f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u044f \u043c\u043e\u0434\u0435\u043b\u0438 \u043f\u0435\u0440\u0435\u0434 \u043a\u0430\u043b\u0438\u0431\u0440\u043e\u0432\u043a\u043e\u0439");

                        // The ignore-height option is offered only when height came out unreliable
                        // and is not already ignored.
                        boolean showIgnore = !result.heightReliable && !ignoreHeight;
                        if (result.heightReliable)
                            activity.clearActiveAnchors();
                        activity.wideAnchorSearch = result.heightReliable || !activity.activeAnchors.isEmpty();

                        // Previously recorded anchors for the re-scanned markers are replaced.
                        List<CalibrationObservation> matchPlaced = new ArrayList<>();
                        // Old anchors are detached only here, after every check that can throw, so
                        // a refused calibration never loses recorded anchors.
                        for (CalibrationObservation ca : existing)
                            if (idSet.contains(ca.marker.id))
                                matchPlaced.add(ca);
                        for (CalibrationObservation old : matchPlaced)
                            old.anchor.detach();
                        // Commits the merged observations and new matrix, then empties
                        // placedAnchors for the next round.
                        activity.recordedAnchors = allObs;
                        activity.placedAnchors.clear();
                        activity.qrAnchorMatrix = result.arToModel;
                        activity.modelSettings.pendingRefresh = false;
                        activity.modelPlaced = true;
                        activity.isAdjusting = false;
                        activity.runOnUiThread(new CalibrationResultUpdater(activity, secondaryUpdate, (ArrayList) trackedObservations, result, showIgnore));
                    }
                    catch (Exception ex)
                    {
                        TrackingLog logger_err = activity.lazyLogger.getValue();
                        logger_err.log("qr calibration refused: " + ex.getMessage());
                        // On refusal, only the first placed detection survives, and only if still
                        // tracking. All others are detached and the frame source is reset.
                        Detection keepDetection = CollectionsKt.firstOrNull(activity.placedAnchors);
                        Detection acceptedIfAlive = null;
                        if (keepDetection != null && keepDetection.anchor.getTrackingState() == TrackingState.TRACKING)
                            acceptedIfAlive = keepDetection;
                        Detection finalKeepDetection = acceptedIfAlive;
                        Iterable<Detection> allPlaced = activity.placedAnchors;
                        List<Detection> detachList = new ArrayList<>();
                        for (Detection ped : allPlaced)
                        {
                            Detection ped_check = ped;
                            boolean predicateResult_notKeep = ped_check != finalKeepDetection;
                            if (true == predicateResult_notKeep)
                            {
                                detachList.add(ped);
                            }
                        }
                        Iterator<Detection> itDetach = detachList.iterator();
                        while (itDetach.hasNext()) itDetach.next().anchor.detach();
                        activity.placedAnchors.clear();
                        if (finalKeepDetection != null)
                            activity.placedAnchors.add(finalKeepDetection);
                        activity.qrTracker.reset();
                        final Detection finalKeep = finalKeepDetection;
                        // The exception and the surviving detection, possibly null, go to the UI
                        // together.
                        activity.runOnUiThread(new SwitchTask(activity, (Object)ex, (Object)finalKeep, 6));
                    }
                }
                else
                {
                    activity.runOnUiThread(new ARPlacementTask(activity, 26));
                }
            }
            else
            {
                detection.anchor.detach();
                activity.runOnUiThread(new ARPlacementTask(activity, 25));
            }
            break;

        case 3:
            ARPlacementActivity instructionActivity = (ARPlacementActivity) this.target;
            String instrText = (String) this.payload;
            // Here value is the count of placed height markers. The apply button is enabled and
            // fully opaque only when it is above zero.
            int placed_3 = this.value;
            if (instructionActivity.mode == PlacementMode.CALIBRATION)
            {
                TextView ti2 = instructionActivity.tvInstruction;
                ti2.setText(instrText);
                if (instructionActivity.heightMode)
                {
                    MaterialButton applyHeight = instructionActivity.findViewById(R.id.qr_apply_height);
                    applyHeight.setEnabled(placed_3 > 0);
                    applyHeight.setAlpha(placed_3 > 0 ? 1.0f : 0.45f);
                    applyHeight.setText(placed_3 > 0
                            ? HashUtils.formatWithCount("Применить высоту · ", placed_3)
                            : "Считайте QR с отметкой Z");
                }
            }
            break;

        case 4:
            MeasureView mv = (MeasureView) this.target;
            RenderKey key = (RenderKey) this.payload;
            int gen = this.value;
            int W = key.width;
            int H = key.height;
            Axes ax = key.projection;
            PlanGeometry geom = key.geometry;
            // Rendering happens off the UI thread. The bitmap is posted back or recycled, never
            // both.
            Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            try
            {
                Canvas c = new Canvas(bmp);
                Paint p = new Paint();
                p.setColor(-3875083);
                float[] mapping = MeasureView.computeMapping(geom, ax, (float) W, (float) H);
                float sc = mapping[0];
                float ox = mapping[1];
                float oy = mapping[2];
                // Batch buffers: 12288 floats hold 2048 triangles × 3 vertices × (x, y), and
                // colors has one entry per vertex (6144).
                float[] verts = new float[4096 * 3];
                int[] colors = new int[2048 * 3];
                for (int ci = 0; ci < 6144; ++ci)
                    colors[ci] = -3875083;
                float[] tri = new float[9];
                int count = 0;
                int triCount = geom.faces.size();
                for (int fi = 0; fi < triCount; ++fi)
                {
                    // Interruption is checked every 2048 faces. An interrupted render recycles its
                    // bitmap and posts nothing.
                    if (fi % 2048 == 0 && Thread.currentThread().isInterrupted())
                    {
                        bmp.recycle();
                        return;
                    }

                    // tri receives 3 vertices × (x, y, z). ax.h and ax.v choose which coordinate
                    // feeds screen X and Y.
                    geom.copyEdgeData(tri, fi);
                    for (int vi = 0; vi < 3; ++vi)
                    {
                        int src = vi * 3 + ax.h;
                        // Flip image X when the horizontal axis is index 2
                        float imgX = (tri[src] - ox) * sc;
                        if (ax.h == 2) imgX = -imgX;
                        // The projection is centred on the bitmap. Screen Y grows downward, so the
                        // scaled offset is subtracted from H/2, with ax.d as a multiplier.
                        verts[count + vi * 2] = imgX + (float) W * 0.5f;
                        // Flip image Y when the vertical axis is index 2
                        float imgY = (tri[vi * 3 + ax.v] - oy) * sc;
                        if (ax.v == 2) imgY = -imgY;
                        verts[count + vi * 2 + 1] = (float) H * 0.5f - imgY * ax.verticalDirection;
                    }

                    // Keep the triangle only if it is not degenerate in screen space.
                    float ux = verts[count + 2] - verts[count];
                    float uy = verts[count + 3] - verts[count + 1];
                    float vx = verts[count + 4] - verts[count];
                    float vy = verts[count + 5] - verts[count + 1];
                    // The cross product is twice the screen area, so (0,0),(1,0),(0,1) gives 1 and
                    // is kept. A dropped triangle is overwritten because count does not advance.
                    if (Math.abs(ux * vy - uy * vx) > 0.01f)
                        count += 6;
                    // count is in floats, which is what drawVertices expects. A full buffer is
                    // flushed and reused.
                    if (count == 12288 && count != 0)
                    {
                        c.drawVertices(Canvas.VertexMode.TRIANGLES, count, verts, 0, null, 0, colors, 0, null, 0, 0, p);
                        count = 0;
                    }

                }

                // Flushes the last partial batch.
                if (count != 0)
                    c.drawVertices(Canvas.VertexMode.TRIANGLES, count, verts, 0, null, 0, colors, 0, null, 0, 0, p);
                // Outline: a filled pixel on the image edge or next to an empty
                // N/S/E/W neighbour is overwritten with the outline colour.
                int pixelCount = key.width * key.height;
                int[] pixels = new int[pixelCount];
                bmp.getPixels(pixels, 0, key.width, 0, 0, key.width, key.height);
                // Occupancy mask: a pixel is filled when its alpha is non-zero
                boolean[] filled = new boolean[pixelCount];
                for (int pi = 0; pi < pixelCount; pi++)
                    filled[pi] = (pixels[pi] >>> 24) > 0;
                for (int py = 0; py < H; py++)
                {
                    for (int px = 0; px < W; px++)
                    {
                        int idx = py * W + px;
                        if (filled[idx])
                        {
                            // The image-edge tests short-circuit first, so idx±1 and idx±W are
                            // read only for interior pixels and stay in range.
                            boolean boundary =
                                px == 0 || py == 0 || px == W - 1 || py == H - 1
                                    || !filled[idx - 1]
                                    || !filled[idx + 1]
                                    || !filled[idx - W]
                                    || !filled[idx + W];
                            if (boundary) pixels[idx] = -9660227;
                        }
                    }
                }
                bmp.setPixels(pixels, 0, key.width, 0, 0, key.width, key.height);
            }
            catch (Exception e)
            {
                // Any failure frees the bitmap and nothing is posted.
                bmp.recycle();
                bmp = null;
            }
            if (bmp != null)
                mv.post(new TaskRunnable(gen, mv, bmp, 5));
            break;

        default:
            MeasureView n = (MeasureView) this.target;
            Bitmap bmp2 = (Bitmap) this.payload;
            int gen2 = this.value;
            // Only a render from the current generation on an attached view is installed. Stale
            // bitmaps are recycled so they are not leaked.
            if (gen2 == n.generation && n.isAttachedToWindow())
            {
                Bitmap old = n.silhouette;
                // The previous silhouette is recycled before it is replaced, so the view holds at
                // most one.
                if (old != null) old.recycle();
                n.silhouette = bmp2;
                n.invalidate();
            }
            else
            {
                bmp2.recycle();
            }
            break;
        }
    }

    /**
     * Same fields, different argument order.
     */
    public TaskRunnable(KeyEvent.Callback target, Object payload, int value, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.value = value;
    }

    /**
     * Same fields, different argument order.
     */
    public TaskRunnable(Object target, int value, Object payload, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.payload = payload;
    }
}
