package app.viewer;

import android.opengl.GLSurfaceView;

import com.example.bim_inspector.MainActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.ar3.ElementSpatialIndex;
import app.ar3.ModelRenderer;
import app.ar3.OrbitCamera;
import app.ar3.OverlayAttachListener;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Launched by PoseUpdateTask mode 0 on the activity's lifecycle scope. Builds the spatial index
 * of the element list on the Default dispatcher, then queues ModelPreparer on the GL thread, which
 * hands the index to the renderer and picks the orbit pivot at the touch point.
 */
public final class PivotPickJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final ModelRenderer renderer;
    public final int generation;
    public final GLSurfaceView surface;
    public final List points;
    public final OrbitCamera solver;
    public final long version;
    public final AtomicLong counter;
    public final long expectedCount;
    public final float touchX;
    public final float touchY;
    public final OverlayAttachListener hint;
    /** Receives the index from ModelListCoroutine. */
    private Ref.ObjectRef indexRef;
    private int label;

    public PivotPickJob(MainActivity activity, ModelRenderer renderer, int generation, GLSurfaceView surface,
                        List points, OrbitCamera solver, long version, AtomicLong counter, long expectedCount,
                        float touchX, float touchY, OverlayAttachListener hint, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.renderer = renderer;
        this.generation = generation;
        this.surface = surface;
        this.points = points;
        this.solver = solver;
        this.version = version;
        this.counter = counter;
        this.expectedCount = expectedCount;
        this.touchX = touchX;
        this.touchY = touchY;
        this.hint = hint;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PivotPickJob(activity, renderer, generation, surface, points, solver, version, counter,
                expectedCount, touchX, touchY, hint, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((PivotPickJob) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.label) {
            case 0: {
                ResultKt.throwOnFailure(result);
                this.indexRef = new Ref.ObjectRef();
                this.label = 1;
                Object built = BuildersKt.withContext(Dispatchers.getDefault(),
                        new ModelListCoroutine(this.indexRef, this.points, null, 0), this);
                if (built == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return built;
                }
                break;
            }
            case 1:
                if (result instanceof Result.Failure) {
                    // Cancelled (the activity went away) after the index was built: nobody will
                    // own it, so it is closed here.
                    Object index = this.indexRef.element;
                    if (index != null) {
                        ((ElementSpatialIndex) index).close();
                    }
                }
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        ElementSpatialIndex index = (ElementSpatialIndex) this.indexRef.element;
        // ModelPreparer keeps the index only if the renderer still shows this element list, and
        // picks only if the load, camera version and touch counter are still current.
        this.surface.queueEvent(new ModelPreparer(renderer, points, index, activity, generation, solver,
                version, counter, expectedCount, touchX, touchY, surface, hint));
        return Unit.INSTANCE;
    }
}
