package scene;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** The no-op default of ARPositionControls.onAdjust/onShift until the screen sets its own. */
public final class AdjustAction implements Function2<Object, Object, Object> {
    public final int kind;

    public AdjustAction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object first, Object second) {
        return Unit.INSTANCE;
    }
}
