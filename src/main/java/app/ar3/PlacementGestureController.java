package app.ar3;

import android.os.Handler;
import android.os.Looper;
import android.view.ScaleGestureDetector;

import com.example.bim_inspector.ui.ARPlacementActivity;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * Holds the gesture callbacks and the pinch, drag and pending-hide state for placement.
 */
public final class PlacementGestureController {
    public final ARPlacementActivity activity;
    public ScaleGestureDetector scaleDetector;
    public boolean dragging;
    public float lastFocusX;
    public float lastFocusY;
    public final ArPlacementCallback scaleHost;
    public final ActivityValueProvider tapListener;
    public final ActivityValueProvider longPressListener;
    public final ActivityValueProvider rotateListener;
    public final ActivityValueProvider panListener;
    public final ActivityValueProvider zoomListener;
    public kotlin.jvm.functions.Function2 gestureState;
    public final Lazy lazyScaleDetector;
    public final Lazy lazyTapDetector;
    public final Handler mainHandler;
    public boolean panEnabled;
    public float pinchStartScale;
    public Runnable pendingHide;
    public float scaleFactor;
    public boolean scaleActive;
    public boolean zoomEnabled;
    /**
     * Yields the AR camera projection of the last rendered frame (a float[16]); SectionAlignTask
     * keeps the model inside the view with it. Before the render loop exists it yields an empty
     * array, which that task treats as invalid and then moves nothing.
     */
    public Function0 projectionProvider = () -> lastProjection();

    public PlacementGestureController(ARPlacementActivity activity, ActivityValueProvider zoomListener, ActivityValueProvider panListener, ActivityValueProvider rotateListener, ArPlacementCallback scaleHost, ActivityValueProvider tapListener, ActivityValueProvider longPressListener) {
        this.activity = activity;
        this.zoomListener = zoomListener;
        this.panListener = panListener;
        this.rotateListener = rotateListener;
        this.scaleHost = scaleHost;
        this.tapListener = tapListener;
        this.longPressListener = longPressListener;
        this.lazyScaleDetector = LazyKt.lazy(new ThresholdFactory(this, 0));
        // Bound to the main looper, so posted hides run on the UI thread whichever thread posts
        // them.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.lazyTapDetector = LazyKt.lazy(new ThresholdFactory(this, 1));
    }

    /**
     * With nothing pending, this only clears the field.
     */
    public final void cancelPendingHide() {
        Runnable pending = this.pendingHide;
        if (pending != null) {
            this.mainHandler.removeCallbacks(pending);
        }
        this.pendingHide = null;
    }

    private float[] lastProjection() {
        ARRenderCoordinator loop = this.activity.renderLoop;
        return loop != null ? loop.projectionMatrix : new float[0];
    }

    public final boolean isActive() {
        // Reports the zoom callback's value. Unboxing throws if it returns null.
        return (Boolean) this.zoomListener.invoke();
    }

    /** The alignment that the gestures move (the pan callback yields the activity's modelSettings). */
    public final ModelAlignment getPitchListener() {
        return (ModelAlignment) this.panListener.invoke();
    }

    /** The long-press callback: false while the model is being adjusted or the elements are locked. */
    public final boolean canAdjust() {
        return (Boolean) this.longPressListener.invoke();
    }

    public final ModelAlignment getSettings() {
        // Read through the pan callback's activity, not this.activity.
        return this.panListener.activity.modelSettings;
    }
}
