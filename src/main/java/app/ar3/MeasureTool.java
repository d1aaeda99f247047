/*
 * Keeps the plan dimensions drawn on a ModelView: a list of PlanDimension segments plus the point
 * being placed or dragged. selectedIndex drives a state machine that updatePoint follows when a
 * snapped point arrives. It either sets the anchor, creates a segment from the anchor to the new
 * point, or moves one endpoint of an existing segment. computeSnap first tries a snap on the
 * calling thread. When that gives nothing usable, it stores a Request snapshot in pendingResult
 * and runs it on a single-thread executor, and the scheduled flag blocks a second submission while
 * it is set.
 */
package app.ar3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

import scene.InitTask;
import app.qr.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class MeasureTool {
    public final ModelView view;
    /**
     * Holds PlanDimension objects. Segment i's start and end are addressed through selectedIndex
     * as 2i and 2i+1.
     */
    public final ArrayList segments = new ArrayList();
    public PlanGeometry sessionState;
    public MeshIndex renderState;
    /**
     * Copied into every Request. clear increments it, so requests made before a clear carry an
     * older number.
     */
    public long version;

    // pixelScale/rawX: the ACTION_DOWN point (x, y). rawY/tolerance: the drag offset (grabbed
    // point minus finger, x and y) that ModelView adds to every move; ModelView zeroes it on
    // ACTION_DOWN and ViewTask2 sets it when a long press grabs a point.
    public float touchX, touchY, rawX, rawY, pixelScale;

    public boolean snapEnabled = true;

    /**
     * Invoked after points or segments change in updatePoint and clear.
     */
    public Function0 historyHandler = new InitTask(1);

    public float tolerance;

    /**
     * The view's projection, captured each time updatePoint sets the anchor.
     */
    public ModelElement anchorMode = ModelElement.TOP;

    public HitResult2 snapResult;

    /**
     * A private copy of the first point of the next segment. It becomes null once a segment is
     * created from it, or when the tool is cleared.
     */
    public float[] anchorPoint;

    public String label = "";

    // -1: the next point becomes the anchor, -2: anchor set and waiting for the second point,
    // >= 0: segment index * 2 + endpoint (0 = start, 1 = end)
    public int selectedIndex = -1;

    /**
     * Both flags are reset by stopDrag.
     */
    public boolean pending, moved;
    public final ViewTask2 updateTask;
    public final LineSnapper snapper;

    /**
     * A single thread, so queued snap computations run one at a time, in order.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(10));

    /**
     * Holds only the newest Request. A later computeSnap overwrites one that has not yet been
     * taken.
     */
    public final AtomicReference pendingResult = new AtomicReference<>();
    public final AtomicBoolean scheduled = new AtomicBoolean(false);

    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint paint = new Paint(1);

    public MeasureTool(ModelView view) {
        this.view = view;
        // Unit 5 is TypedValue.COMPLEX_UNIT_MM, so the snapper receives 3 mm converted to pixels
        // for this display.
        this.snapper = new LineSnapper(TypedValue.applyDimension(5, 3.0f, view.getResources().getDisplayMetrics()));
        // stopDrag removes this task from the view's queue.
        this.updateTask = new ViewTask2(this, 0);
    }

    // ---- snap cursor ----------------------------------------------------------

    public final void updatePoint(HitResult2 hit, String label) {
        this.snapResult = hit;
        this.label = label;
        // The point is copied so that segments never share an array with the hit.
        float[] fArrCopyOf = Arrays.copyOf(hit.point, hit.point.length);
        Intrinsics.checkNotNullExpressionValue(fArrCopyOf, "copyOf(...)");
        int i = this.selectedIndex;
        // At -1 each new hit replaces the anchor, so the anchor follows the cursor until the state
        // changes elsewhere.
        if (i == -1) {
            this.anchorPoint = fArrCopyOf;
            this.anchorMode = this.view.getProjection();
        } else {
            if (i == -2) {
                float[] fArr = this.anchorPoint;
                if (fArr == null) {
                    // Without an anchor, the method returns before the history and redraw calls.
                    return;
                }
                // Distance is measured only in the projection's two plane axes. A point within
                // 0.0001 of the anchor creates no segment, but history and redraw still run.
                if (((float) Math.hypot(fArrCopyOf[this.view.getProjection().horizontalAxis] - fArr[this.view.getProjection().horizontalAxis], fArrCopyOf[this.view.getProjection().verticalAxis] - fArr[this.view.getProjection().verticalAxis])) > 0.0001f) {
                    this.segments.add(new PlanDimension(fArr, fArrCopyOf, this.view.getProjection()));
                    this.anchorPoint = null;
                    // Selects the new segment's end. For the first segment this gives (0 * 2) + 1
                    // = 1, so later hits drag that end.
                    this.selectedIndex = (this.segments.size() - 1) * 2 + 1;
                }
            } else if (i >= 0) {
                // getOrNull ignores an index past the list, for example after clear, which leaves
                // selectedIndex unchanged.
                PlanDimension planDimension = (PlanDimension) CollectionsKt.getOrNull(this.segments, i / 2);
                if (planDimension != null) {
                    // An even index replaces the start and an odd one replaces the end. For
                    // example, index 3 moves the end of segment 1.
                    this.segments.set(this.selectedIndex / 2, this.selectedIndex % 2 == 0 ? PlanDimension.copy(planDimension, fArrCopyOf, null, 6) : PlanDimension.copy(planDimension, null, fArrCopyOf, 5));
                }
            }
        }
        this.historyHandler.invoke();
        this.view.requestRedraw();
    }

    public final void drawHandle(Canvas canvas, float f, float f2, float f3) {
        Paint.Style style = Paint.Style.FILL;
        Paint paint = this.paint;
        paint.setStyle(style);
        paint.setColor(-1);
        // f3 scales the radii: an outer circle of 6 * f3, then a dot of 2 * f3.
        float f4 = 6 * f3;
        canvas.drawCircle(f, f2, f4, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-9619751);
        // The colour is not reset after the stroke, so the inner dot is filled in the outline
        // colour.
        canvas.drawCircle(f, f2, f4, paint);
        paint.setStyle(style);
        canvas.drawCircle(f, f2, 2 * f3, paint);
    }

    // ---- async compute -------------------------------------------------------

    public final void scheduleCompute() {
        // compareAndSet claims the flag atomically. If two threads call this together, only one
        // submits a task.
        if (this.executor.isShutdown() || !this.scheduled.compareAndSet(false, true)) return;
        this.executor.execute(new ViewTask2(this, 1));
    }

    public final void computeSnap() {
        MeasureState measureStateCreateViewState;
        // The renderer's current frame state is preferred. A fresh view state is built only when
        // none exists, and with neither there is nothing to snap against.
        PlanFrameState planFrameState = this.view.getRenderer$app_release().frameState;
        if (planFrameState != null) {
            measureStateCreateViewState = planFrameState.view;
        } else {
            measureStateCreateViewState = this.view.createViewState();
            if (measureStateCreateViewState == null) return;
        }
        HitResult2 hitResultB = this.snapper.trackSnap(this.touchX, this.touchY, measureStateCreateViewState.density, new FloatArrayMapper(measureStateCreateViewState, 4), new FloatArrayMapper(measureStateCreateViewState, 5), this.touchX, this.touchY);
        // A hit with no segment is applied at once with an empty label, and nothing is queued. A
        // null hit, or a hit on a segment, goes on to the background path.
        if (hitResultB != null && hitResultB.segment == null) {
            updatePoint(hitResultB, "");
            return;
        }
        int selected = this.selectedIndex;
        float[] fArr = null;
        // The reference point is the fixed end of whatever is being placed: the anchor at -2.
        // Otherwise it is the opposite endpoint, so an even index, which moves the start, uses
        // end.
        if (selected == -2) {
            fArr = this.anchorPoint;
        } else if (selected >= 0) {
            PlanDimension planDimension = (PlanDimension) CollectionsKt.getOrNull(this.segments, selected / 2);
            if (planDimension != null) fArr = (this.selectedIndex % 2 == 0) ? planDimension.end : planDimension.start;
        }
        AtomicReference atomicReference = this.pendingResult;
        long j = this.version;
        float f = this.touchX;
        float f2 = this.touchY;
        float[] fArrCopyOf = null;
        // The arrays are copied so that later edits on this thread cannot change what the worker
        // reads.
        if (fArr != null) {
            fArrCopyOf = Arrays.copyOf(fArr, fArr.length);
            Intrinsics.checkNotNullExpressionValue(fArrCopyOf, "copyOf(...)");
        }
        DisplayMode projection = this.view.getDisplayMode();
        boolean z = this.snapEnabled;
        // The snapper's last pending segment goes into the request as a separate copy.
        HitResult2 lastHit = this.snapper.pendingSnap;
        float[] fArrCopyOf2 = null;
        if (lastHit != null && lastHit.segment != null) {
            fArrCopyOf2 = Arrays.copyOf(lastHit.segment, lastHit.segment.length);
            Intrinsics.checkNotNullExpressionValue(fArrCopyOf2, "copyOf(...)");
        }
        atomicReference.set(new Request(j, measureStateCreateViewState, f, f2, fArrCopyOf, projection, z, fArrCopyOf2, true));
        // A shut-down executor is replaced, so snapping keeps working after a shutdown elsewhere.
        if (this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(9));
        }
        scheduleCompute();
    }

    // ---- lifecycle -----------------------------------------------------------

    public final void clear() {
        // Pending drag updates stop before the data they would touch is cleared.
        stopDrag();
        ++this.version;
        // A request not yet taken is dropped. One already running still carries the old version.
        this.pendingResult.set(null);
        this.segments.clear();
        this.anchorPoint = null;
        this.snapResult = null;
        this.historyHandler.invoke();
        this.view.requestRedraw();
    }

    public final void stopDrag() {
        // Removes any queued updateTask, so a delayed drag step cannot fire after the drag has
        // ended.
        this.view.removeCallbacks(this.updateTask);
        this.pending = false;
        this.moved = false;
        this.view.requestRedraw();
    }
}
