package app.ar3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A rejected element-alignment solve, queued back from the solver thread: ends the processing
 * state and shows the message with the "approximate" choice (ModelLoadTask → showResult), if the
 * alignment session is still the current one.
 */
public final class ModeContext implements Function0<Unit> {
    public final ElementAlignmentController controller;
    public final int session;
    public final String message;
    public final boolean approximate;

    public ModeContext(ElementAlignmentController controller, int session, String message, boolean approximate) {
        this.controller = controller;
        this.session = session;
        this.message = message;
        this.approximate = approximate;
    }

    @Override
    public Unit invoke() {
        if (controller.isSessionCurrent(session)) {
            controller.setProcessing(false);
            controller.runOnUiThread(session, new ModelLoadTask(controller, message, approximate));
        }
        return Unit.INSTANCE;
    }
}
