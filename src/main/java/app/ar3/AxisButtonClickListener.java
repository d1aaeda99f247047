package app.ar3;

import android.view.View;

import app.util.AppHelpers;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * An axis button of the manual part of the model-axes dialog: hands the axis to onAxisPicked
 * (AxisFlipAction sets the up or forward axis), records the change for the status line and
 * refreshes the dialog.
 */
public final class AxisButtonClickListener implements View.OnClickListener {
    public final Function1 onAxisPicked;
    public final int axis;
    /** Text of the last change (String). */
    public final Ref.ObjectRef lastChange;
    /** The dialog's refresh action (Function0). */
    public final Ref.ObjectRef refresh;

    public AxisButtonClickListener(Function1 onAxisPicked, int axis, Ref.ObjectRef lastChange, Ref.ObjectRef refresh) {
        this.onAxisPicked = onAxisPicked;
        this.axis = axis;
        this.lastChange = lastChange;
        this.refresh = refresh;
    }

    @Override
    public void onClick(View view) {
        onAxisPicked.invoke(axis);
        lastChange.element = "Выбрана ось " + AppHelpers.axisLabel(axis);
        ((Function0) refresh.element).invoke();
    }
}
