/*
 * Adapts a Kotlin Function0 to a View click listener: each click calls the stored action once,
 * ignores the clicked view, and discards the return value.
 */
package app.ar3;

import android.view.View;

public final class ClickAction implements View.OnClickListener {

    /**
     * setter only picks a switch branch, and the branches do not differ.
     */
    public final int setter;

    public final kotlin.jvm.functions.Function0 action;

    public ClickAction(int setter, kotlin.jvm.functions.Function0 action) {
        this.setter = setter;
        this.action = action;
    }

    @Override
    public void onClick(View it) {
        // Every setter value, including those outside 0..5, ends in the same action.invoke() call.
        switch (setter) {
            case 0 -> {
                action.invoke();
            }
            case 1 -> action.invoke();
            case 2 -> action.invoke();
            case 3 -> action.invoke();
            case 4 -> action.invoke();
            case 5 -> action.invoke();
            default -> action.invoke();
        }
    }
}
