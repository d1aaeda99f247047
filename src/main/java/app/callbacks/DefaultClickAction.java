package app.callbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A click action that does nothing, for buttons whose listener is set separately. */
public final class DefaultClickAction implements Function0<Object> {
    public final int kind;

    public DefaultClickAction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return Unit.INSTANCE;
    }
}
