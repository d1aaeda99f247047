/*
 * One Function1 class serving four behaviours picked by mode. Modes 0 to 2, from the first
 * constructor, take a selected option index, store an edited copy of the PreviewSection held in a
 * Ref, then refresh the popup and text view through PopupHolder.update$default. Mode 3, from the
 * second constructor, maps an element index to a distance limit. The state, dialog and view fields
 * are typed Object and cast per mode, so a mode that does not match its constructor fails with
 * ClassCastException.
 */
package app.ar3;

import android.widget.TextView;

import app.popup.PopupHolder;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ModeSwitchAction implements Function1 {
    public final int mode;
    public final Object state;
    public final Object dialog;
    public final Object view;
    public final ModelRenderer viewer;

    public ModeSwitchAction(Ref.ObjectRef state, PopupHolder dialog, TextView view, ModelRenderer viewer, int mode) {
        this.mode = mode;
        this.state = state;
        this.dialog = dialog;
        this.view = view;
        this.viewer = viewer;
    }

    public ModeSwitchAction(ModelRenderer viewer, PreviewSection state, Pair dialog, Ref.DoubleRef view) {
        this.mode = 3;
        this.viewer = viewer;
        this.state = state;
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.mode;
        Object dialogObject = this.dialog;
        Object viewObject = this.view;
        Object stateObject = this.state;
        switch (mode) {
            case 0:
                Ref.ObjectRef modelState = (Ref.ObjectRef) stateObject;
                PopupHolder popupHolder = (PopupHolder) dialogObject;
                TextView textView = (TextView) viewObject;
                // The option index maps through {2, 0, 1}: 0 becomes 2, 1 becomes 0 and 2 becomes
                // 1; any other index throws ArrayIndexOutOfBoundsException.
                modelState.element = PreviewSection.copy((PreviewSection) modelState.element, new int[]{2, 0, 1}[(Integer) obj], 0.0f, false, false, null, 0.0f, 0.0f, 126);
                PopupHolder.update$default(modelState, popupHolder, textView, this.viewer);
                return Unit.INSTANCE;
            case 1:
                Ref.ObjectRef modelState2 = (Ref.ObjectRef) stateObject;
                PopupHolder popupHolder2 = (PopupHolder) dialogObject;
                TextView textView2 = (TextView) viewObject;
                // Option 1 sets the boolean argument to true, and every other option sets it to
                // false.
                modelState2.element = PreviewSection.copy((PreviewSection) modelState2.element, 0, 0.0f, false, (Integer) obj == 1, null, 0.0f, 0.0f, 119);
                PopupHolder.update$default(modelState2, popupHolder2, textView2, this.viewer);
                return Unit.INSTANCE;
            case 2:
                Ref.ObjectRef modelState3 = (Ref.ObjectRef) stateObject;
                PopupHolder popupHolder3 = (PopupHolder) dialogObject;
                TextView textView3 = (TextView) viewObject;
                // Option 0 flips reverse, then dismisses and shows the popup again with the new
                // state so it reflects the change; any other option stores a new copy, refreshes
                // and closes the popup.
                if ((Integer) obj == 0) {
                    PreviewSection current = (PreviewSection) modelState3.element;
                    modelState3.element = PreviewSection.copy(current, 0, 0.0f, !current.reverse, false, null, 0.0f, 0.0f, 123);
                    PopupHolder.update$default(modelState3, popupHolder3, textView3, this.viewer);
                    popupHolder3.dismiss();
                    popupHolder3.show((PreviewSection) modelState3.element);
                } else {
                    modelState3.element = PreviewSection.copy((PreviewSection) modelState3.element, 0, 0.0f, false, false, null, 0.0f, 0.0f, 125);
                    PopupHolder.update$default(modelState3, popupHolder3, textView3, this.viewer);
                    popupHolder3.dismiss();
                }
                return Unit.INSTANCE;
            default:
                // The default branch serves mode 3 and also any mode outside 0 to 2 given to the
                // first constructor.
                PreviewSection previewSection = (PreviewSection) stateObject;
                Pair pair = (Pair) dialogObject;
                Ref.DoubleRef fallback = (Ref.DoubleRef) viewObject;
                int elementIndex = (Integer) obj;
                ModelRenderer modelRenderer = this.viewer;
                // Returns the paired value while sectioning is active and the element is visible.
                // Otherwise it returns the fallback's element.
                return modelRenderer.sectionActive && previewSection.isElementVisible(elementIndex) ? ((Number) pair.getSecond()).doubleValue() : fallback.element;
        }
    }
}
