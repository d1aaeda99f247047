/*
 * A Runnable with two modes, chosen by which constructor builds it. Mode 0 receives a list of
 * points and launches a PivotPickJob on the activity's lifecycle coroutine scope, handing on every
 * captured value. Mode 1 receives a surface hit. If nothing has changed since capture, it moves
 * the OrbitCamera's pivot onto the hit point, then posts a ShowRotationHint to the surface. The
 * renderer, preview generation, solver version and counter captured at construction act as
 * staleness checks: each must still match when run() executes, or mode 1 does nothing at all.
 */
package app.viewer;

import android.opengl.GLSurfaceView;

import app.ar3.ModelRenderer;
import app.ar3.OrbitCamera;
import app.ar3.OverlayAttachListener;
import app.ar3.SurfaceHit;

import com.example.bim_inspector.MainActivity;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.LifecycleCoroutineScope;
import kotlin.collections.ArraysKt;

public final class PoseUpdateTask implements Runnable {
    /**
     * 0 for the list-carrying constructor and 1 for the SurfaceHit constructor. run() treats any
     * value other than 0 like 1.
     */
    public final int mode;
    public final MainActivity activity;
    public final ModelRenderer renderer;
    public final int generation;
    public final GLSurfaceView surface;
    /**
     * A List of points in mode 0 and a SurfaceHit, possibly null, in mode 1. Its type is known
     * only through mode.
     */
    public final Object result;
    public final OrbitCamera solver;
    public final long version;
    /**
     * A shared counter, compared with expectedCount in mode 1. If the two no longer agree, the
     * task is dropped.
     */
    public final AtomicLong counter;
    public final long expectedCount;
    public final float touchX;
    public final float touchY;
    public final OverlayAttachListener hint;

    public PoseUpdateTask(MainActivity activity,
                          ModelRenderer renderer,
                          int generation,
                          GLSurfaceView surface,
                          List result,
                          OrbitCamera solver,
                          long version,
                          AtomicLong counter,
                          long expectedCount,
                          float touchX,
                          float touchY,
                          OverlayAttachListener hint) {
        this.mode = 0;
        this.activity = activity;
        this.renderer = renderer;
        this.generation = generation;
        this.surface = surface;
        this.result = result;
        this.solver = solver;
        this.version = version;
        this.counter = counter;
        this.expectedCount = expectedCount;
        this.touchX = touchX;
        this.touchY = touchY;
        this.hint = hint;
    }

    public final void run() {
        int mode = this.mode;
        Object result = this.result;
        switch (mode) {
            case 0: {
                List points = (List)result;
                boolean initialized = MainActivity.initialized;
                MainActivity activity = this.activity;
                LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(activity);
                PivotPickJob job = new PivotPickJob(
                        activity,
                        this.renderer,
                        this.generation,
                        this.surface,
                        points,
                        this.solver,
                        this.version,
                        this.counter,
                        this.expectedCount,
                        this.touchX,
                        this.touchY,
                        this.hint,
                        null);

                // launch returns immediately and the job runs later on the lifecycle scope, so it
                // is cancelled together with that scope.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, job);
                return;
            }
            default: {
                SurfaceHit hit = (SurfaceHit)result;
                MainActivity activity = this.activity;
                // Identity comparison with the activity's current renderer, plus a check of its
                // preview generation. If either has changed since the task was created, the hit is
                // ignored and no hint is posted.
                if (this.renderer == activity.modelRenderer && activity.previewGeneration == this.generation) {
                    OrbitCamera solver = this.solver;
                    // solver.version must not have changed since capture. This branch increments
                    // it below, so a second task captured with the same version is rejected once
                    // the first one has moved the pivot.
                    if (solver.version == this.version && this.counter.get() == this.expectedCount) {
                        boolean animate;
                        pivotMoved: {
                            checkHit: {
                                if (hit != null) {
                                    float[] point = hit.point;
                                    List coordinates = ArraysKt.toList(point);
                                    // A coordinate that is NaN or infinite fails the abs <=
                                    // Float.MAX_VALUE test. The check then jumps straight to
                                    // animate = false and leaves the camera untouched.
                                    if (!coordinates.isEmpty()) {
                                        Iterator iterator = coordinates.iterator();

                                        while (iterator.hasNext()) {
                                            if (!(Math.abs(((Number)iterator.next()).floatValue()) <= Float.MAX_VALUE)) {
                                                break checkHit;
                                            }
                                        }
                                    }

                                    // keep the camera in place and move the orbit pivot onto the hit point
                                    double newX = solver.posX + (double) solver.sideX * solver.distance;
                                    // new is the point lying distance units along the side vector
                                    // from pos. It is computed in double from the float side
                                    // components.
                                    double newY = solver.posY + (double) solver.sideY * solver.distance;
                                    double newZ = solver.posZ + (double) solver.sideZ * solver.distance;
                                    // newDist is the component of (new - point) along the side
                                    // vector. Example: with side (0,0,1), pos (0,0,0) and distance
                                    // 10, new is (0,0,10); a hit at (1,2,4) gives newDist 10 - 4 =
                                    // 6.
                                    double newDist = (double) solver.sideX * (newX - (double) point[0])
                                            + (double) solver.sideY * (newY - (double) point[1])
                                            + (double) solver.sideZ * (newZ - (double) point[2]);
                                    // The floor is 0.1% of the radius, but never below 1e-5. With
                                    // radius 100 it is 0.1, so the newDist of 6 passes. A hit at
                                    // or beyond new along side gives newDist <= 0 and is rejected.
                                    double minDist = Math.max(solver.radius * 0.001, 1.E-5);
                                    if (!(newDist <= minDist)) {
                                        // A fresh three-element array is built from the float
                                        // point and assigned to anchor, rather than the old anchor
                                        // being written into.
                                        double[] nextAnchor = new double[3];

                                        for (int index = 0; index < 3; index++) {
                                            nextAnchor[index] = point[index];
                                        }

                                        solver.anchor = nextAnchor;
                                        solver.distance = newDist;
                                        // Continuing the example: anchor becomes (1,2,4) and
                                        // distance becomes 6. pos = (0,0,10) - (0,0,6) = (0,0,4),
                                        // so new is unchanged and pos now lies 6 units from it
                                        // along side.
                                        solver.posX = newX - solver.sideX * newDist;
                                        solver.posY = newY - solver.sideY * newDist;
                                        solver.posZ = newZ - solver.sideZ * newDist;
                                        // The version increment makes the version check above fail
                                        // for any other task still holding the old value.
                                        solver.autoFit = false;
                                        ++solver.version;
                                        animate = true;
                                        break pivotMoved;
                                    }
                                }
                            }

                            // Reached for a null hit, a non-finite coordinate, or a distance not
                            // above minDist. The hint is still posted, only with animate false.
                            animate = false;
                        }

                        GLSurfaceView surface = this.surface;
                        Runnable hintRunner = new ShowRotationHint(
                                activity,
                                this.generation,
                                animate,
                                this.hint,
                                this.touchX,
                                this.touchY,
                                surface);

                        // When SheetHideListener queues this task with queueEvent, run() executes
                        // on the GL thread. The hint is therefore handed to the view's message
                        // queue with post.
                        surface.post(hintRunner);
                    }
                }
                return;
            }
        }

    }

    /**
     * Mode 1 constructor. Its parameter order differs from the mode 0 constructor, and token is
     * stored as version.
     */
    public PoseUpdateTask(ModelRenderer renderer,
                          MainActivity activity,
                          int generation,
                          OrbitCamera solver,
                          long token,
                          AtomicLong counter,
                          long expected,
                          SurfaceHit result,
                          GLSurfaceView surface,
                          OverlayAttachListener hint,
                          float stageX,
                          float stageY) {
        this.mode = 1;
        this.renderer = renderer;
        this.activity = activity;
        this.generation = generation;
        this.solver = solver;
        this.version = token;
        this.counter = counter;
        this.expectedCount = expected;
        this.result = result;
        this.surface = surface;
        this.hint = hint;
        this.touchX = stageX;
        this.touchY = stageY;
    }
}
