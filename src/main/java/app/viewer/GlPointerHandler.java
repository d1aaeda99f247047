/*
 * Turns a pointer position into a job on the GL thread. Each call unboxes x and y, increments the
 * shared counter and queues a ModelLoadTask2 through glView.queueEvent. The task receives the
 * renderer, the activity, the mode, the camera and the listener, along with both the counter and
 * the value it held just after this increment.
 */
package app.viewer;

import android.opengl.GLSurfaceView;

import com.example.bim_inspector.MainActivity;

import java.util.concurrent.atomic.AtomicLong;

import app.ar3.ModelRenderer;
import app.ar3.OrbitCamera;
import app.ar3.OverlayAttachListener;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class GlPointerHandler implements Function2 {
    public final MainActivity activity;
    public final AtomicLong counter;
    public final GLSurfaceView glView;
    public final int mode;
    public final OrbitCamera model;
    public final OverlayAttachListener state;

    public GlPointerHandler(MainActivity activity, AtomicLong counter, GLSurfaceView glView, int mode, OrbitCamera model, OverlayAttachListener state) {
        this.activity = activity;
        this.counter = counter;
        this.glView = glView;
        this.mode = mode;
        this.model = model;
        this.state = state;
    }

@Override public final Object invoke(Object p0, Object p1) {
    float x = (Float) p0;
    float y = (Float) p1;
    MainActivity it = activity;
    ModelRenderer modelRenderer = it.modelRenderer;
    AtomicLong atomicLong = counter;
    // Each call increments the counter before queuing, so later calls carry larger values than
    // earlier ones.
    long input = atomicLong.incrementAndGet();
    Runnable task = new ModelLoadTask2(modelRenderer, activity, mode, model, glView, x, y, counter, input, state);
    this.glView.queueEvent(task);
    return Unit.INSTANCE;
}

}
