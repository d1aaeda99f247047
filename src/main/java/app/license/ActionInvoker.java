package app.license;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.FlowCollector;

/** Flow collector that runs the action for every emitted refresh request. */
public final class ActionInvoker implements FlowCollector {
    public final Function0 action;

    public ActionInvoker(final Function0 action) {
        this.action = action;
    }

    /**
     * The emitted value is ignored, and every emission runs the action once.
     */
    @Override
    public final Object emit(final Object ignored, final Continuation continuation) {
        action.invoke();
        return Unit.INSTANCE;
    }
}
