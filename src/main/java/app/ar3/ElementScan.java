package app.ar3;

import app.viewer.GlbModel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.RestrictedSuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.SequenceScope;

/**
 * Block of {@code sequence { yieldAll(model.elements) }}: the model's meshes one by one, read from
 * the list only as the sequence is iterated. The deferred source surfaces of a simplified
 * PlanGeometry (SheetDragListener kind 8).
 */
public final class ElementScan extends RestrictedSuspendLambda implements Function2<Object, Object, Object> {
    public final GlbModel model;
    /** The SequenceScope this instance runs in, set by create. */
    private Object scope;
    private int label;

    public ElementScan(GlbModel model, Continuation completion) {
        super(2, completion);
        this.model = model;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ElementScan scan = new ElementScan(this.model, completion);
        scan.scope = value;
        return scan;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ElementScan) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.label) {
            case 0: {
                ResultKt.throwOnFailure(result);
                this.label = 1;
                Object yielded = ((SequenceScope) this.scope).yieldAll(this.model.elements, this);
                if (yielded == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return yielded;
                }
                return Unit.INSTANCE;
            }
            case 1:
                // Resumed after the last element has been taken.
                ResultKt.throwOnFailure(result);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
