/*
 * Function0 that runs one of ten fixed reactions on an ElementAlignmentController, so controller
 * steps can be passed around as callbacks. One reaction resets all measurement state. Others show
 * a fixed result message, show the anchor prompt, or stop alignment. The rest update the primary
 * button and the status text.
 */
package app.ar3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The branch taken by invoke() is fixed by i. Every branch acts on the controller and returns Unit.INSTANCE.
 */
public final class ProbeAction implements Function0 {
    public final int i;
    public final ElementAlignmentController screen;

    public ProbeAction(ElementAlignmentController controller, int i) {
        this.i = i;
        this.screen = controller;
    }

    @Override
    public final Object invoke() {
        switch (this.i) {
            case 0:
                ElementAlignmentController controller = this.screen;
                // Case 0 resets alignment. depthSource receives null and the anchor is cleared.
                // Every sample's anchor is detached before the list is emptied, and the reference
                // solution and both flags are cleared.
                controller.depthSource.invoke(null);
                controller.clearAnchor();
                ArrayList samples = controller.samples;
                int size = samples.size();
                for (int index = 0; index < size; index++) {
                    ((Measurement) samples.get(index)).anchor.detach();
                }
                controller.samples.clear();
                controller.referenceSolution = null;
                controller.processing = false;
                controller.pendingCapture = false;
                return Unit.INSTANCE;
            case 1:
                // Cases 1, 4 and 6 each pass a fixed message to showResult with false.
                this.screen.showResult("Потеряно отслеживание одной из опор. Повторите измерения", false);
                return Unit.INSTANCE;
            case 2:
                ElementAlignmentController controller2 = this.screen;
                // The button is refreshed only while prompting, using the current settling flag.
                if (controller2.prompting) {
                    controller2.updatePrimaryButton(controller2.settling);
                }
                return Unit.INSTANCE;
            case 3:
                ElementAlignmentController controller3 = this.screen;
                View view = controller3.primaryButton;
                if (view != null) {
                    // The button is enabled and fully opaque only while pendingCapture holds;
                    // otherwise it is disabled and dimmed to 0.42 alpha.
                    view.setEnabled(controller3.pendingCapture);
                    view.setAlpha(controller3.pendingCapture ? 1.0f : 0.42f);
                }
                TextView textView = controller3.statusText;
                if (textView != null) {
                    // Shows statusMessage while pendingCapture holds, and a fixed text otherwise.
                    textView.setText(controller3.pendingCapture ? controller3.statusMessage : "Опоры потеряны или сместились. Восстановите обзор или повторите измерения");
                }
                ViewGroup viewGroup = controller3.overlayView;
                if (viewGroup != null) {
                    View childAt = viewGroup.getChildAt(0);
                    if (childAt != null) {
                        // Only the overlay's first child is invalidated to force a redraw.
                        childAt.invalidate();
                    }
                }
                return Unit.INSTANCE;
            case 4:
                this.screen.showResult("Опоры сместились или потеряно отслеживание. Повторите измерения", false);
                return Unit.INSTANCE;
            case 5:
                this.screen.showAnchorPrompt();
                return Unit.INSTANCE;
            case 6:
                this.screen.showResult("Привязка не применена: потеряно отслеживание опор. Повторите измерения", false);
                return Unit.INSTANCE;
            case 7:
                // Case 7 stops alignment, and case 8 refreshes the button with false.
                this.screen.stopAlignment();
                return Unit.INSTANCE;
            case 8:
                this.screen.updatePrimaryButton(false);
                return Unit.INSTANCE;
            default:
                // Any other i disables and dims the button as case 3 does without a capture, and
                // shows a fixed prompt.
                ElementAlignmentController controller4 = this.screen;
                View view2 = controller4.primaryButton;
                if (view2 != null) {
                    view2.setEnabled(false);
                    view2.setAlpha(0.42f);
                }
                TextView textView2 = controller4.statusText;
                if (textView2 != null) {
                    textView2.setText("Восстановите обзор опорных точек");
                }
                return Unit.INSTANCE;
        }
    }
}
