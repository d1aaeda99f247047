package app.ar3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Solves the element alignment again from the points already taken, queued on the GL thread:
 * kind 1 accepts the approximate solution ("Примерно по точкам"), kind 0 asks for the exact one.
 * Dropped when the alignment session has changed since it was queued.
 */
public final class AlignmentTask implements Function0<Unit> {
    public final ElementAlignmentController controller;
    public final int session;
    public final int kind;

    public AlignmentTask(ElementAlignmentController controller, int session, int kind) {
        this.controller = controller;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        if (controller.isSessionCurrent(session)) {
            controller.captureAlignment(session, kind == 1);
        }
        return Unit.INSTANCE;
    }
}
