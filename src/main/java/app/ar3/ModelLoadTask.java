/*
 * Deferred callback that, when invoked, passes the message and success flag captured at
 * construction to the controller's showResult and returns Unit. The caller therefore needs no
 * arguments and can run it later.
 */
package app.ar3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ModelLoadTask implements Function0 {
    public final ElementAlignmentController controller;
    public final String message;
    public final boolean success;

    public ModelLoadTask(ElementAlignmentController elementAlignmentController, String message, boolean success) {
        this.controller = elementAlignmentController;
        this.message = message;
        this.success = success;
    }

    @Override
    public final Object invoke() {
        String message = this.message;
        boolean success = this.success;
        this.controller.showResult(message, success);
        return Unit.INSTANCE;
    }
}
