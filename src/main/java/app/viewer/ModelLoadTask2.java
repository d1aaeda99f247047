/*
 * Runnable that checks it still belongs to the activity's current renderer and load generation,
 * records the camera version, and continues the lookup at the pivot in one of two ways. When the
 * renderer has no spatial index yet but has elements, the element list goes to a PoseUpdateTask;
 * otherwise the renderer's pickAt is used. Both continuations get the same token, revision,
 * sequence, timestamp, pivot and callback as this task.
 */
package app.viewer;

import android.opengl.GLSurfaceView;

import com.example.bim_inspector.MainActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.ar3.ModelRenderer;
import app.ar3.OrbitCamera;
import app.ar3.OverlayAttachListener;

/**
 * Resolves what lies under the pivot point for one load request. It hands off either to the
 * renderer's pick call or to a PoseUpdateTask posted on the surface.
 */
public final class ModelLoadTask2
implements Runnable {
    public final ModelRenderer viewer;
    public final MainActivity activity;
    /**
     * Compared with activity.previewGeneration; once they differ the task does nothing.
     */
    public final int token;
    public final GLSurfaceView surface;
    /**
     * Passed unchanged to whichever continuation runs; this class neither reads nor changes it.
     */
    public final AtomicLong sequence;
    public final OrbitCamera model;
    public final long timestamp;
    public final float pivotX;
    public final float pivotY;
    public final OverlayAttachListener callback;

    public ModelLoadTask2(ModelRenderer viewer, MainActivity activity, int token, OrbitCamera model, GLSurfaceView surface, float pivotX, float pivotY, AtomicLong sequence, long timestamp, OverlayAttachListener callback) {
        this.viewer = viewer;
        this.activity = activity;
        this.token = token;
        this.model = model;
        this.surface = surface;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ModelRenderer viewer = this.viewer;
        MainActivity activity = this.activity;
        int token = this.token;
        OrbitCamera model = this.model;
        GLSurfaceView surface = this.surface;
        float pivotX = this.pivotX;
        float pivotY = this.pivotY;
        AtomicLong sequence = this.sequence;
        long timestamp = this.timestamp;
        OverlayAttachListener callback = this.callback;
        // When viewer is null nothing is scheduled.
        if (viewer != null) {
            // Stale requests for another renderer or load are dropped
            if (viewer == activity.modelRenderer && activity.previewGeneration == token) {
                // The camera version is read now and carried into both continuations as revision.
                long revision = model.version;
                List elements = viewer.elements;
                // The element list is only handed over while no spatial index exists
                if (viewer.spatialIndex != null || elements.isEmpty()) {
                    elements = null;
                }
                if (elements == null) {
                    // The pick result goes to a SheetHideListener built with the same pivot,
                    // camera, revision and callback.
                    viewer.pickAt(pivotX, pivotY, new SheetHideListener(surface, viewer, activity, token, model, revision, sequence, timestamp, callback, pivotX, pivotY));
                    return;
                }
                // View.post queues the task on the UI thread's message queue instead of running it
                // here.
                surface.post(new PoseUpdateTask(activity, viewer, token, surface, elements, model, revision, sequence, timestamp, pivotX, pivotY, callback));
            }
            return;
        }
        boolean staticFlag = MainActivity.initialized;
    }
}
