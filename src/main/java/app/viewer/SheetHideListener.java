/*
 * A Function1 that receives a SurfaceHit, possibly null, and forwards it to the GL thread. It does
 * so by queueing a mode 1 PoseUpdateTask on the surface along with every value captured at
 * construction. It makes no checks of its own: PoseUpdateTask decides on the GL thread whether the
 * hit is still current and whether to move the pivot.
 */
package app.viewer;

import android.opengl.GLSurfaceView;

import app.ar3.ModelRenderer;
import app.ar3.OrbitCamera;
import app.ar3.OverlayAttachListener;
import app.ar3.SurfaceHit;

import com.example.bim_inspector.MainActivity;

import java.util.concurrent.atomic.AtomicLong;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SheetHideListener implements Function1 {
    public final GLSurfaceView surface;
    public final ModelRenderer renderer;
    public final MainActivity activity;
    public final int generation;
    public final OrbitCamera solver;
    public final long version;
    public final AtomicLong counter;
    public final long expectedCount;
    public final OverlayAttachListener hint;
    public final float touchX;
    public final float touchY;

    public SheetHideListener(GLSurfaceView surface, ModelRenderer renderer, MainActivity activity, int generation, OrbitCamera solver, long token, AtomicLong counter, long expectedCount, OverlayAttachListener hint, float stageX, float stageY) {
        this.surface = surface;
        this.renderer = renderer;
        this.activity = activity;
        this.generation = generation;
        this.solver = solver;
        // token is stored as version and is later compared with the OrbitCamera's version before
        // the pivot is moved.
        this.version = token;
        this.counter = counter;
        this.expectedCount = expectedCount;
        this.hint = hint;
        this.touchX = stageX;
        this.touchY = stageY;
    }

    public final Object invoke(Object value) {
        SurfaceHit hit = (SurfaceHit)value;
        boolean initialized = MainActivity.initialized;
        GLSurfaceView surface = this.surface;
        surface.queueEvent(new PoseUpdateTask(
                this.renderer,
                this.activity,
                this.generation,
                this.solver,
                this.version,
                this.counter,
                this.expectedCount,
                hit,
                surface,
                this.hint,
                this.touchX,
                this.touchY));

        // Returns Unit at once. The pose work happens later, when the GL thread runs the queued
        // task.
        return Unit.INSTANCE;
    }
}
