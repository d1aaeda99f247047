package app.viewer;

import app.ar3.ElementSpatialIndex;
import app.content.a0_2;
import d6.Function2;
import app.util2.s_2;
import n6.CoroutineScope;
import p5.Unit;
import kotlin.coroutines.Continuation;
import v5.SuspendLambda;

import java.util.List;

/**
 * Builds an ElementSpatialIndex from the element list and stores it in indexRef.c. The two
 * variants do the same work.
 */
public final class ModelListCoroutine extends SuspendLambda implements Function2 {
    public final int variant;
    public final s_2 indexRef;
    public final List elements;

    public ModelListCoroutine(s_2 indexRef, List elements, Continuation continuation, int variant) {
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
                a0_2.Z(result);
                // The index is built from the list as it is at this moment. Any later change to
                // the list needs a rebuild.
                this.indexRef.c = new ElementSpatialIndex(this.elements);
                return Unit.INSTANCE;
            default:
                a0_2.Z(result);
                this.indexRef.c = new ElementSpatialIndex(this.elements);
                return Unit.INSTANCE;
        }
    }
}
