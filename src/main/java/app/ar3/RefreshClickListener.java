/*
 * Click handler that reports its axis index to a callback, then writes a fixed label into a shared
 * ObjectRef and runs the refresh action held in another one. Both refs are shared with the code
 * that created them, so these updates are visible there.
 */
package app.ar3;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class RefreshClickListener implements View.OnClickListener {
    public final Function1 callback;
    public final int axisIndex;
    public final Ref.ObjectRef axisLabel;
    public final Ref.ObjectRef refresh;

    public RefreshClickListener(Function1 function1, int i, Ref.ObjectRef axisLabel, Ref.ObjectRef refresh) {
        this.callback = function1;
        this.axisIndex = i;
        this.axisLabel = axisLabel;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(View view) {
        Integer valueOf = Integer.valueOf(this.axisIndex);
        this.callback.invoke(valueOf);
        this.axisLabel.element = "Ручной выбор осей исходного файла";
        // The refresh action must be set before the first click. A null element throws
        // UninitializedPropertyAccessException naming "refresh", after the callback and the label
        // have already been updated.
        Object refreshAction = this.refresh.element;
        if (refreshAction != null) {
            ((Function0) refreshAction).invoke();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("refresh");
    }
}
