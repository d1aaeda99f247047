/*
 * Android view that stacks an OpenGL surface and a measurement overlay, both full size, and keeps
 * the plan's viewport as a scale plus pan offsets. Every touch is intercepted here. A measurement
 * drag in MeasureTool gets each event first, and only events it does not consume drive panning or
 * dragging of the point-ID handle. Viewport and mode changes go through refresh, which bumps
 * generation, drops pendingResult and requests a redraw posted on the next animation frame.
 * Background work runs on single-thread executors; onDetachedFromWindow shuts them down, and
 * onAttachedToWindow recreates this view's own executor.
 */
package app.ar3;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import scene.InitTask;
import app.util.AppHelpers;
import app.viewer.MappingFunction;
import app.viewer.SheetDragListener;
import app.collect.LambdaDispatcher;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import app.qr.NamedThreadFactory;

/** Custom-view ядро: GLSurfaceView + оверлей + жесты. */
public final class ModelView extends FrameLayout {
    public static final int ZERO = 0;
    /**
     * Created from getContext() in a field initializer, which runs after the FrameLayout
     * constructor has set the context.
     */
    public final GLSurfaceView surface = new GLSurfaceView(getContext());
    public final MeasureOverlayView overlay = new MeasureOverlayView(getContext());
    public final MeasureTool measurements;
    /**
     * Section offset per projection. A projection with an entry counts as section-locked, and
     * setGeometry empties the map.
     */
    public final LinkedHashMap<ModelElement, Float> sectionOffsets = new LinkedHashMap<>();
    public PlanGeometry geometryRef;
    public final ModelLoader pickLoader;
    /**
     * Declared before pointTool because field initializers run in order, so the handle layout
     * receives the real density.
     */
    public final float density = getResources().getDisplayMetrics().density;
    public final HandleLayout pointTool = new HandleLayout(density);
    public Function1 onViewportChanged = new MappingFunction(10);
    /**
     * Viewport zoom and pan in pixels. resetView restores 1, 0, 0, and applyViewState changes them
     * and then refreshes.
     */
    public float scale = 1f;
    public float panX;
    public float panY;
    /**
     * Snap radius handed to LineSnapper: 3 mm converted to pixels from the screen's physical
     * density. For example, 3 × 420 dpi / 25.4 ≈ 49.6 px on a 420 dpi display.
     */
    public final LineSnapper cursor = new LineSnapper(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_MM, 3.0f, getResources().getDisplayMetrics()));
    /**
     * Latest single-finger position, handed to movePoint.
     */
    public float touchX;
    public float touchY;
    /**
     * Previous event position. Panning adds the difference between it and the current event.
     */
    public float lastTouchX;
    public float lastTouchY;
    /**
     * Position where the current gesture started, used for the 6 dp slop test.
     */
    public float downX;
    public float downY;
    /**
     * Sticky within a gesture: once true, later single-finger moves pan without re-checking the
     * slop.
     */
    public boolean moved;
    /**
     * Runs OverlayUpdateTask kind 0. shutdownNow on detach leaves it unusable, so
     * onAttachedToWindow replaces it.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(8));
    /**
     * Cleared whenever generation is bumped.
     */
    public final AtomicReference pendingResult = new AtomicReference<>();
    /**
     * scheduleLoad sets this with compareAndSet, so while it stays true, later calls queue no
     * further task.
     */
    public final AtomicBoolean renderScheduled = new AtomicBoolean(false);
    public final Renderer renderer = new Renderer();
    /**
     * Added to and removed from the host's Lifecycle on attach and detach, when the context is a
     * LifecycleOwner.
     */
    public final ViewLifecycleObserver lifecycleObserver;
    /** Set while a redraw is posted, so at most one is queued per frame. */
    public boolean redrawQueued;
    /**
     * While true, requestRedraw posts nothing.
     */
    public boolean paused;
    /**
     * Bumped by refresh, by clearSelection and by becoming invisible. Request carries a generation
     * too, so work can be tagged with the value current when it started.
     */
    public long generation;
    public ModelElement projection;
    public DisplayMode displayMode;
    /**
     * Holds a List<Marker>. It is typed Object, so getMarkers casts it. It starts as the immutable
     * empty list, and setMarkers replaces it with a fresh copy.
     */
    public Object markers;
    public boolean tracking;
    /**
     * The setters store copies, but the getters hand out the stored arrays themselves.
     */
    public float[] position;
    public float[] direction;
    public Function1 onCoordinate;
    public final ScaleGestureDetector scaleDetector;
    /**
     * Last hit shown to the user, or null. coordinateIsSection mirrors its section flag.
     */
    public HitResult2 coordinate;
    public boolean coordinateIsSection;
    /**
     * Value of pointIdentification captured at the last refresh.
     */
    public boolean lastIdentification;
    public volatile PlanGeometry pendingGeometry;
    /** Snap/pick index of pendingGeometry, built by the pick worker (OverlayUpdateTask kind 0). */
    public volatile MeshIndex renderState;
    public boolean pointIdentification;
    public Function0 onModelReady;
    /**
     * Assigned on the constructor's last line, so it reads false while the FrameLayout constructor
     * may already be calling overridden methods. Until then, onVisibilityChanged and requestRedraw
     * do nothing.
     */
    public final boolean initialized;

    public ModelView(final AppCompatActivity activity) {
        super(activity);
        this.onModelReady = new InitTask(4);
        this.measurements = new MeasureTool(this);
        this.pickLoader = new ModelLoader(new SheetDragListener(5, this));
        this.lifecycleObserver = new ViewLifecycleObserver(activity, this);
        this.projection = ModelElement.TOP;
        this.displayMode = DisplayMode.WIREFRAME;
        this.markers = Collections.emptyList();
        this.onCoordinate = new MappingFunction(11);
        this.scaleDetector = new ScaleGestureDetector(activity, new ScaleListener(1, this));
        // OpenGL ES 3 context with 8-bit RGBA, a 24-bit depth buffer and no stencil. The context
        // is kept across pauses, so GPU resources need not be rebuilt on resume.
        this.surface.setEGLContextClientVersion(3);
        this.surface.setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        this.surface.setPreserveEGLContextOnPause(true);
        // Media-overlay Z order keeps the GL surface behind the window itself, so the overlay view
        // added below still draws on top of it.
        this.surface.setZOrderMediaOverlay(true);
        // Installed before setRenderer, so the callback is in place when the GL thread starts
        // drawing.
        this.renderer.frameCallback = new LambdaDispatcher(4, this);
        this.surface.setRenderer(this.renderer);
        // Mode 0 is RENDERMODE_WHEN_DIRTY: frames are drawn only on request, never continuously.
        this.surface.setRenderMode(0);
        // -1 is MATCH_PARENT. The surface is added first, so the overlay added next stacks above
        // it.
        this.addView(this.surface, new FrameLayout.LayoutParams(-1, -1));
        // The overlay and the touch handling share one MeasureTool.
        this.overlay.measurements = this.measurements;
        this.addView(this.overlay, new FrameLayout.LayoutParams(-1, -1));
        this.setClickable(true);
        this.setContentDescription("План модели. Перемещение одним пальцем, масштаб двумя. "
            + "В режиме ID точки перетаскивайте круг у стрелки.");
        this.initialized = true;
    }

    public final void applyViewState(final MeasureState state) {
        // Exact float comparison: an identical state returns without a refresh, so re-clamping to
        // the same bounds does not clear the selection.
        if (this.scale == state.scale && this.panX == state.panX && this.panY == state.panY) return;
        this.scale = state.scale;
        this.panX = state.panX;
        this.panY = state.panY;
        this.refresh(true);
    }
    public final void clearSelection() {
        // Full reset. The generation bump and the null pendingResult invalidate in-flight work,
        // the cursor's snaps are dropped, and showCoordinate(null) passes an empty string to
        // onCoordinate.
        ++this.generation;
        this.pendingResult.set(null);
        this.cursor.activeSnap = null;
        this.cursor.pendingSnap = null;
        this.showCoordinate(null);
    }
    public final void scheduleLoad() {
        // Returns early once detach has shut the executor down, or while an earlier task has left
        // renderScheduled true. Only the caller that flips the flag from false to true queues kind
        // 0.
        if (this.executor.isShutdown()
            || !this.renderScheduled.compareAndSet(false, true)) return;
        final OverlayUpdateTask overlayUpdateTask = new OverlayUpdateTask(this, 0);
        this.executor.execute(overlayUpdateTask);
    }
    public final void resetView() {
        this.scale = 1.0f;
        this.panX = 0.0f;
        this.panY = 0.0f;
        this.pointTool.reset();
        this.refresh(true);
        // refresh(true) has just sent an empty string to onCoordinate through clearSelection. With
        // point ID off, the hint text replaces it.
        if (pointIdentification) return;
        this.getOnCoordinate().invoke("Включите ID точки для выбора координат · Z — высота модели");
    }
    public final void requestRedraw() {
        // Skipped before construction ends, when a redraw is already queued, or when the view is
        // detached, hidden or paused. The kind 2 task runs on the next animation frame.
        if (!this.initialized || this.redrawQueued || !this.isAttachedToWindow() || !this.isShown() || this.paused) return;
        this.redrawQueued = true;
        final OverlayUpdateTask overlayUpdateTask = new OverlayUpdateTask(this, 2);
        this.postOnAnimation(overlayUpdateTask);
    }
    public final void setPointIdentification(boolean enabled) {
        if (this.pointIdentification == enabled) return;
        this.pointIdentification = enabled;
        // Enabling sizes the handle layout to the current view. Disabling also drops the handle's
        // offset before the reset.
        if (enabled) {
            this.pointTool.ready = true;
            this.pointTool.setSize(this.getWidth(), this.getHeight());
        } else {
            this.pointTool.ready = false;
            this.pointTool.offset = null;
            this.pointTool.reset();
        }
        this.refresh(true);
    }
    public final void movePoint(final float x, final float y) {
        this.touchX = x;
        this.touchY = y;
        final HandleLayout tool = this.pointTool;
        final Pair dragOffset = tool.dragOffset;
        // The new offset is the offset at grab time plus the finger's travel since startX/startY,
        // clamped to the view. For example, dragOffset (100, 200), start (50, 60) and finger at
        // (80, 60) give (130, 200); with width 120, x becomes 120.
        if (dragOffset != null && tool.dragging) {
            final Float x2 = RangesKt.coerceIn(((Number) dragOffset.getFirst()).floatValue() + x - tool.startX, 0.0f, tool.width);
            final Float y2 = RangesKt.coerceIn(((Number) dragOffset.getSecond()).floatValue() + y - tool.startY, 0.0f, tool.height);
            final Pair next = new Pair(x2, y2);
            // Redraws only on a real change, and uses refresh(false) so the shown coordinate
            // survives the drag.
            if (!next.equals(tool.offset)) {
                tool.offset = next;
                this.refresh(false);
            }
        }
    }
    public final void showCoordinate(final HitResult2 value) {
        this.coordinate = value;
        this.coordinateIsSection = value != null && value.section;
        final Function1 onCoordinate = this.getOnCoordinate();
        String s;
        if (value != null) {
            // Converts the hit into local model coordinates. The text gives kind and height Z on
            // its first line and X and Y on its second, each in metres with three decimals. A null
            // hit yields an empty string.
            final float[] position = AppHelpers.toLocal(value.point);
            final String kind = value.kind;
            final float z = position[2];
            final String formatThreeDecimals = ModelAxisDialogs.formatThreeDecimals(z);
            final float x = position[0];
            final String formatThreeDecimals2 = ModelAxisDialogs.formatThreeDecimals(x);
            final float y = position[1];
            s = kind + " · Высота Z: " + formatThreeDecimals + " м"
                + "\nТочка модели: X " + formatThreeDecimals2 + " · Y " + ModelAxisDialogs.formatThreeDecimals(y) + " м";
            if (s == null) {
                s = "";
            }
        } else {
            s = "";
        }
        onCoordinate.invoke(s);
    }
    public boolean getCoordinateIsSection() {
        return this.coordinateIsSection;
    }
    public final MeasureTool getMeasurements$app_release() {
        return this.measurements;
    }
    public final void setOnModelReady(final Function0 onModelReady) {
        this.onModelReady = onModelReady;
    }
    public final Function1 getOnViewportChanged$app_release() {
        return this.onViewportChanged;
    }
    public final void setOnViewportChanged$app_release(final Function1 function1) {
        this.onViewportChanged = function1;
    }
    public final GLSurfaceView getSurface$app_release() {
        return this.surface;
    }
    public final Renderer getRenderer$app_release() {
        return this.renderer;
    }
    public final boolean getPointIdentification() {
        return this.pointIdentification;
    }
    public final HandleLayout getPointTool$app_release() {
        return this.pointTool;
    }
    public final boolean getSectionLocked() {
        return this.sectionOffsets.containsKey(this.getProjection());
    }
    public final void refresh(final boolean clear) {
        // clear=true also drops the shown coordinate and the cursor snaps. clear=false only
        // invalidates pending work and keeps what is displayed.
        if (clear) {
            this.clearSelection();
        } else {
            ++this.generation;
            this.pendingResult.set(null);
        }
        this.lastIdentification = this.getPointIdentification();
        this.requestRedraw();
    }
    public final MeasureState createViewState() {
        final PlanGeometry geometry = this.getGeometry();
        // Without geometry there is no state, so callers skip panning and clamping until a model
        // is set.
        if (geometry == null) return null;
        final int width = this.getWidth();
        final int height = this.getHeight();
        // Sizes are floored at 1, so a view not yet laid out (width 0) still yields a usable
        // state. The section offset is null when the projection has none.
        final MeasureState measureState = new MeasureState(geometry, this.getProjection(), width < 1 ? 1 : width, height < 1 ? 1 : height, this.density, this.scale, this.panX, this.panY, this.sectionOffsets.get(this.getProjection()), this.getSectionLocked());
        return measureState;
    }
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow shut the executor down, and a shut-down executor cannot be
        // restarted, so reattaching needs a fresh one.
        if (this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(7));
        }
        final Context context = this.getContext();
        LifecycleOwner owner = null;
        if (context instanceof LifecycleOwner) {
            owner = (LifecycleOwner) context;
        }
        if (owner != null) {
            final ViewLifecycleObserver lifecycleObserver = this.lifecycleObserver;
            final Lifecycle lifecycle = owner.getLifecycle();
            if (lifecycle != null) {
                lifecycle.addObserver(lifecycleObserver);
            }
        }
        // Redraws requested while detached were skipped, so one is requested now.
        this.requestRedraw();
    }
    @Override
    public final void onDetachedFromWindow() {
        final MeasureTool measurements = this.measurements;
        // Pending measurement work is invalidated through version and pendingResult before its
        // executor is interrupted, and then the state it would write to is dropped. The pick
        // loader follows the same order.
        measurements.stopDrag();
        ++measurements.version;
        measurements.pendingResult.set(null);
        measurements.executor.shutdownNow();
        measurements.sessionState = null;
        measurements.renderState = null;
        final ModelLoader pickLoader = this.pickLoader;
        pickLoader.pendingRequest.set(null);
        pickLoader.result = null;
        pickLoader.executor.shutdownNow();
        this.pointTool.reset();
        // clearSelection bumps generation before this view's own executor stops.
        this.clearSelection();
        this.executor.shutdownNow();
        final Context context = this.getContext();
        LifecycleOwner owner = null;
        if (context instanceof LifecycleOwner) {
            owner = (LifecycleOwner) context;
        }
        if (owner != null) {
            final ViewLifecycleObserver lifecycleObserver = this.lifecycleObserver;
            final Lifecycle lifecycle = owner.getLifecycle();
            if (lifecycle != null) {
                lifecycle.removeObserver(lifecycleObserver);
            }
        }
        // super runs last, after every worker has been stopped.
        super.onDetachedFromWindow();
    }
    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
        // Child views such as the surface and the overlay never see touches; every event reaches
        // onTouchEvent here.
        return true;
    }
    @Override
    public final void onSizeChanged(final int n, final int n2, final int n3, final int n4) {
        super.onSizeChanged(n, n2, n3, n4);
        // The handle layout learns the new size first, then the viewport is re-clamped to it. A
        // state already inside bounds skips applyViewState's refresh, but refresh(true) below
        // clears the selection anyway.
        this.pointTool.setSize(n, n2);
        final MeasureState viewState = this.createViewState();
        if (viewState != null) {
            this.applyViewState(viewState.clamped());
        }
        this.refresh(true);
    }
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // The scale detector sees every event first, so pinch zoom runs alongside the handlers
        // below.
        this.scaleDetector.onTouchEvent(
            event
        );
        final ViewTask2 updateTask = this.measurements.updateTask;
        final ModelView view = this.measurements.view;
        boolean b = false;
        // A measurement drag takes the gesture before panning and the point tool.
        switch (event.getActionMasked()) {
            // Action 0 is ACTION_DOWN. pixelScale and rawX keep the down position, and rawY and
            // tolerance, the offsets added to later positions, are zeroed. The long-press timer
            // starts unless point ID is on.
            case 0: {
                final MeasureTool measurements = this.measurements;
                measurements.stopDrag();
                measurements.pending = true;
                measurements.touchX = event.getX();
                measurements.touchY = event.getY();
                measurements.pixelScale = measurements.touchX;
                measurements.rawX = measurements.touchY;
                measurements.rawY = 0.0f;
                measurements.tolerance = 0.0f;
                ++measurements.version;
                if (!view.getPointIdentification()) {
                    view.postDelayed(updateTask, (long) ViewConfiguration.getLongPressTimeout());
                }
                b = measurements.moved;
                break;
            }
            // Action 2 is ACTION_MOVE. A second finger ends the drag. Moving beyond 6 dp before
            // the drag starts cancels the long-press timer; at density 2.75 that is 16.5 px. Only
            // an active drag recomputes the snap and consumes the event.
            case 2: {
                final MeasureTool measurements2 = this.measurements;
                measurements2.touchX = event.getX() + measurements2.rawY;
                measurements2.touchY = event.getY() + measurements2.tolerance;
                if (event.getPointerCount() != 1) {
                    measurements2.stopDrag();
                    b = false;
                    break;
                }
                if (!measurements2.moved && (float) Math.hypot(measurements2.touchX - measurements2.pixelScale, measurements2.touchY - measurements2.rawX) > 6 * view.getResources().getDisplayMetrics().density) {
                    view.removeCallbacks(updateTask);
                }
                b = false;
                if (!measurements2.moved) {
                    break;
                }
                measurements2.computeSnap();
                b = true;
                break;
            }
            // Action 1 is ACTION_UP. An active drag takes one last snap at the release point
            // before it stops.
            case 1: {
                final MeasureTool measurements3 = this.measurements;
                b = measurements3.moved;
                if (b) {
                    measurements3.touchX = event.getX() + measurements3.rawY;
                    measurements3.touchY = event.getY() + measurements3.tolerance;
                    measurements3.computeSnap();
                }
                measurements3.stopDrag();
                break;
            }
            // ACTION_CANCEL and ACTION_POINTER_DOWN abort the drag and invalidate its pending
            // result.
            case 3:
            case 5: {
                final MeasureTool measurements4 = this.measurements;
                measurements4.stopDrag();
                ++measurements4.version;
                measurements4.pendingResult.set(null);
                b = measurements4.moved;
                break;
            }
            default: {
                b = this.measurements.moved;
                break;
            }
        }
        // The measurement tool consumed the event. The parent may intercept again only on
        // ACTION_UP, and lastTouch is updated so a later pan does not jump by the drag distance.
        if (b) {
            final ViewParent parent = this.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(event.getActionMasked() != 1);
            }
            this.lastTouchX = event.getX();
            this.lastTouchY = event.getY();
            this.moved = true;
            this.requestRedraw();
            return true;
        }
        switch (event.getActionMasked()) {
            // Touch down outside a measurement drag: the parent is kept from taking the gesture,
            // and the start positions are recorded.
            case 0: {
                final ViewParent parent2 = this.getParent();
                if (parent2 != null) {
                    parent2.requestDisallowInterceptTouchEvent(true);
                }
                this.lastTouchX = event.getX();
                this.lastTouchY = event.getY();
                this.downX = event.getX();
                this.downY = event.getY();
                this.moved = false;
                this.touchX = event.getX();
                this.touchY = event.getY();
                final float x = event.getX();
                final float y = event.getY();
                // Grab the ID handle when the touch lands close enough to it.
                final HandleLayout tool = this.pointTool;
                final Pair handle = tool.computeHandlePosition();
                boolean grabbed = false;
                // The grab radius is 30 dp, for example 90 px at density 3. A touch farther away,
                // a tool that is not ready, or a missing handle leaves the handle alone.
                if (handle != null && tool.ready && !((float) Math.hypot(x - ((Number) handle.getFirst()).floatValue(),
                        y - ((Number) handle.getSecond()).floatValue()) > 30 * tool.density)) {
                    tool.dragging = true;
                    tool.startX = x;
                    tool.startY = y;
                    // The current offset becomes the base for movePoint's relative motion.
                    tool.dragOffset = tool.offset;
                    grabbed = true;
                }
                if (grabbed) {
                    this.cursor.anchorX = event.getX();
                    this.cursor.anchorY = event.getY();
                }
                this.requestRedraw();
                return true;
            }
            case 2: {
                // Ignored with more than one finger or while a pinch is in progress. lastTouch is
                // still updated below, so the next single-finger move starts from the current
                // position.
                if (event.getPointerCount() == 1 && !this.scaleDetector.isInProgress()) {
                    final float distance = (float) Math.hypot(event.getX() - this.downX, event.getY() - this.downY);
                    final float touchSlop = 6 * this.density;
                    if (distance > touchSlop) {
                        this.moved = true;
                    }
                    if (this.pointTool.dragging) {
                        this.movePoint(event.getX(), event.getY());
                    } else if (this.moved) {
                        final MeasureState viewState = this.createViewState();
                        if (viewState != null) {
                            // Pans by the finger's travel since the last event. For example, panX
                            // 10, lastTouchX 100 and x 130 give panX 40, which clamped() then
                            // limits.
                            final MeasureState panXY$default = MeasureState.copy(
                                viewState,
                                0.0f,
                                event.getX() + this.panX - this.lastTouchX,
                                event.getY() + this.panY - this.lastTouchY,
                                null,
                                831
                            );
                            this.applyViewState(panXY$default.clamped());
                        }
                    }
                }
                this.lastTouchX = event.getX();
                this.lastTouchY = event.getY();
                return true;
            }
            case 3: {
                // Cancel drops the handle drag and hands interception back to the parent.
                this.pointTool.reset();
                this.requestRedraw();
                final ViewParent parent4 = this.getParent();
                if (parent4 != null) {
                    parent4.requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                return true;
            }
            case 6: {
                this.moved = true;
                this.pointTool.reset();
                this.requestRedraw();
                // Rebases onto a finger that stays down: if pointer 0 lifts, index 1 is used,
                // otherwise index 0. Resetting downX/downY and forcing moved keeps the pan from
                // jumping.
                final int index = event.getActionIndex() == 0 ? 1 : 0;
                final int n = event.getPointerCount();
                if (index < n) {
                    this.lastTouchX = event.getX(index);
                    this.lastTouchY = event.getY(index);
                    this.downX = this.lastTouchX;
                    this.downY = this.lastTouchY;
                    return true;
                }
                return true;
            }
            // A second finger ends any handle drag. It also marks the gesture as moved, so panning
            // resumes without a slop check once one finger remains.
            case 5: {
                this.pointTool.reset();
                this.moved = true;
                this.requestRedraw();
                return true;
            }
            // ACTION_UP finishes a handle drag at the release point, then reports a click and
            // releases the parent.
            case 1: {
                if (this.pointTool.dragging) {
                    this.movePoint(event.getX(), event.getY());
                }
                this.pointTool.reset();
                this.requestRedraw();
                super.performClick();
                final ViewParent parent5 = this.getParent();
                if (parent5 != null) {
                    parent5.requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                return true;
            }
            default: {
                return true;
            }
        }
    }
    @Override
    public final void onVisibilityChanged(final View view, final int n) {
        super.onVisibilityChanged(view, n);
        if (!this.initialized) return;
        // 0 is VISIBLE, which triggers a redraw that keeps the shown coordinate. Otherwise only
        // the handle is reset and pending work invalidated, and no redraw is posted.
        if (n == 0) {
            this.refresh(false);
        } else {
            this.pointTool.reset();
            ++this.generation;
            this.pendingResult.set(null);
        }
    }
    @Override
    public final boolean performClick() {
        // The click is always reported as handled.
        super.performClick();
        return true;
    }
    public PlanGeometry getGeometry() {
        final PlanGeometry geometry = this.geometryRef;
        if (geometry != null) {
            // Returns the PlanGeometry held by geometryRef's faceIndex, not geometryRef itself.
            return (PlanGeometry) geometry.faceIndex.getValue();
        }
        return null;
    }
    public void setGeometry(final PlanGeometry geometry) {
        // The new geometry is stored, and the old offsets and measurements are dropped, before
        // resetView refreshes. onModelReady is called only after that.
        this.geometryRef = geometry;
        this.sectionOffsets.clear();
        this.measurements.clear();
        this.resetView();
        this.onModelReady.invoke();
    }
    public ModelElement getProjection() {
        return this.projection;
    }
    public void setProjection(final ModelElement value) {
        // A running measurement drag is stopped before the projection changes under it.
        this.measurements.stopDrag();
        this.projection = value;
        this.resetView();
    }
    public DisplayMode getDisplayMode() {
        return this.displayMode;
    }
    public void setDisplayMode(final DisplayMode value) {
        this.displayMode = value;
        this.refresh(true);
    }
    public boolean getTracking() {
        return this.tracking;
    }
    public void setTracking(final boolean value) {
        this.tracking = value;
        this.requestRedraw();
    }
    @SuppressWarnings("unchecked")
    public List<Marker> getMarkers() {
        return (List<Marker>) this.markers;
    }
    public void setMarkers(final List<Marker> markers) {
        // Each point array is copied, so later changes the caller makes to its markers do not
        // reach the view.
        final ArrayList<Marker> list = new ArrayList<>(markers.size());
        for (final Marker marker : markers) {
            final float[] point = marker.point;
            list.add(new Marker(marker.id, Arrays.copyOf(point, point.length)));
        }
        this.markers = list;
        this.requestRedraw();
    }
    public float[] getPosition() {
        return this.position;
    }
    public void setPosition(final float[] position) {
        // Null clears the position; otherwise a copy is kept.
        this.position = position != null ? Arrays.copyOf(position, position.length) : null;
        this.requestRedraw();
    }
    public float[] getDirection() {
        return this.direction;
    }
    public void setDirection(final float[] direction) {
        this.direction = direction != null ? Arrays.copyOf(direction, direction.length) : null;
        this.requestRedraw();
    }
    public Function1 getOnCoordinate() {
        return this.onCoordinate;
    }
    public void setOnCoordinate(final Function1 onCoordinate) {
        this.onCoordinate = onCoordinate;
    }
    public final float[] getCoordinatePoint$app_release() {
        final HitResult2 it = this.coordinate;
        if (it != null && it.point != null) {
            // Returns a copy, so callers cannot alter the stored hit.
            return Arrays.copyOf(it.point, it.point.length);
        }
        return null;
    }
    public SnapKind getCoordinateSnapKind() {
        final HitResult2 coordinate = this.coordinate;
        SnapKind snapKind = null;
        // Null unless a hit is shown and that hit was snapped.
        if (coordinate != null && coordinate.snapped) {
            final HitResult2 it = coordinate;
            snapKind = it.snapKind;
        }
        return snapKind;
    }
    public final Function0 getOnModelReady() {
        return this.onModelReady;
    }
}
