package actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The no-op default of a callback (ModelView.onModelReady until one is set). */
public final class DefaultAction implements Function0<Object> {
    public final int kind;

    public DefaultAction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return Unit.INSTANCE;
    }
}
