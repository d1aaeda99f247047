/*
 * A coroutine body, usable as a Function2 lambda, that fills a shared Ref.ObjectRef with an
 * ElementSpatialIndex built from a list of elements. The result is handed out only through that
 * ref, not through the return value, which is always Unit. create clones the lambda for a new
 * continuation, and invoke runs the clone's invokeSuspend straight away.
 */
package app.viewer;

import app.ar3.ElementSpatialIndex;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import java.util.List;

/**
 * Builds an ElementSpatialIndex from the element list and stores it in indexRef.element. The two
 * variants do the same work.
 */
public final class ModelListCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int variant;
    public final Ref.ObjectRef indexRef;
    public final List elements;

    public ModelListCoroutine(Ref.ObjectRef indexRef, List elements, Continuation continuation, int variant) {
        super(2, continuation);
        this.variant = variant;
        this.indexRef = indexRef;
        this.elements = elements;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (this.variant) {
            case 0:
                return new ModelListCoroutine(this.indexRef, this.elements, completion, 0);
            default:
                return new ModelListCoroutine(this.indexRef, this.elements, completion, 1);
        }
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        CoroutineScope scope = (CoroutineScope) value;
        Continuation continuation = (Continuation) completion;
        switch (this.variant) {
            case 0:
                ((ModelListCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            default:
                ((ModelListCoroutine) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.variant) {
            case 0:
                // throwOnFailure rethrows if the coroutine was resumed with a failure result,
                // before any index is built.
                ResultKt.throwOnFailure(result);
                this.indexRef.element = new ElementSpatialIndex(this.elements);
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(result);
                this.indexRef.element = new ElementSpatialIndex(this.elements);
                return Unit.INSTANCE;
        }
    }
}
