package app.viewer;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * "По умолчанию" in the model axes dialog: puts the default axes back into the dialog's working
 * value and refreshes the buttons and labels. Nothing is saved until the user applies. Kind 6 is
 * the only one in use.
 */
public final class ResetClickListener implements View.OnClickListener {
    /** The axes being edited (ModelAxes). */
    public final Ref.ObjectRef axes;
    /** Text of the last change, shown in the status line. */
    public final Ref.ObjectRef lastChange;
    /** The dialog's refresh action (Function0). */
    public final Ref.ObjectRef refresh;
    public final int kind;

    public ResetClickListener(Ref.ObjectRef axes, Ref.ObjectRef lastChange, Ref.ObjectRef refresh, int kind) {
        this.axes = axes;
        this.lastChange = lastChange;
        this.refresh = refresh;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        axes.element = new ModelAxes();
        lastChange.element = "Оси по умолчанию";
        ((Function0) refresh.element).invoke();
    }
}
