package app.ar3;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * A rotation button of the model-axes dialog: replaces the edited axes with the rotated ones
 * (rotation, a RotatedVectorSupplier, computes them from the current axes), records the button's
 * description as the last change and refreshes the dialog. Nothing is saved until the user
 * applies. Kind 1 is the only one in use.
 */
public final class RotationClickListener implements View.OnClickListener {
    /** The axes being edited (ModelAxes). */
    public final Ref.ObjectRef axes;
    public final Function0 rotation;
    /** Text of the last change (String). */
    public final Ref.ObjectRef lastChange;
    public final String description;
    /** The dialog's refresh action (Function0). */
    public final Ref.ObjectRef refresh;
    public final int kind;

    public RotationClickListener(Ref.ObjectRef axes, Function0 rotation, Ref.ObjectRef lastChange, String description, Ref.ObjectRef refresh, int kind) {
        this.axes = axes;
        this.rotation = rotation;
        this.lastChange = lastChange;
        this.description = description;
        this.refresh = refresh;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        axes.element = rotation.invoke();
        lastChange.element = description;
        ((Function0) refresh.element).invoke();
    }
}
