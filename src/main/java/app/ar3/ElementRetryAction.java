package app.ar3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Asks again for the current reference point of the element alignment: shows {@code detail}
 * (the default prompt when null) and sets whether the capture button is ready.
 */
public final class ElementRetryAction implements Function0<Unit> {
    public final ElementAlignmentController controller;
    public final String detail;
    public final boolean ready;

    public ElementRetryAction(ElementAlignmentController controller, String detail, boolean ready) {
        this.controller = controller;
        this.detail = detail;
        this.ready = ready;
    }

    @Override
    public Unit invoke() {
        controller.showAnchorPrompt(detail, controller.targetIndex);
        controller.updatePrimaryButton(ready);
        return Unit.INSTANCE;
    }
}
