/*
 * Keeps a parent switch row and its dependent child row in step. Given the new checked value, it
 * updates the shared flags, then redraws the parent and the child through their CheckRowController
 * objects. The flags and controllers sit in Kotlin Ref holders shared with other code, so both
 * controllers must be stored before the first call or it throws
 * UninitializedPropertyAccessException.
 */
package app.ar3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class CheckedSyncAction implements Function1 {
    public final Ref.BooleanRef parentFlag;
    public final boolean checkedValue;
    public final Ref.BooleanRef childFlag;
    public final Ref.ObjectRef parentRow;
    public final Ref.ObjectRef childRow;
    public final boolean childEnabledOnUncheck;

    public CheckedSyncAction(Ref.BooleanRef parentFlag, boolean checkedValue, Ref.BooleanRef childFlag, Ref.ObjectRef parentRow, Ref.ObjectRef childRow, boolean childEnabledOnUncheck) {
        this.parentFlag = parentFlag;
        this.checkedValue = checkedValue;
        this.childFlag = childFlag;
        this.parentRow = parentRow;
        this.childRow = childRow;
        this.childEnabledOnUncheck = childEnabledOnUncheck;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean checked = (Boolean) obj;
        Ref.BooleanRef parentFlag = this.parentFlag;
        Ref.BooleanRef childFlag = this.childFlag;
        // Only a true input writes the flags, and it writes checkedValue to both, not the input; a
        // false input leaves them as they were. Example: checkedValue false and input true turn
        // both flags off.
        if (checked) {
            childFlag.element = this.checkedValue;
            parentFlag.element = this.checkedValue;
        }
        Object parent = this.parentRow.element;
        if (parent == null) {
            Intrinsics.throwUninitializedPropertyAccessException("parent");
            throw null;
        }
        CheckRowController parentController = (CheckRowController) parent;
        boolean enabled = true;
        parentController.updateState(parentFlag.element, true);
        Object child = this.childRow.element;
        if (child == null) {
            Intrinsics.throwUninitializedPropertyAccessException("child");
            throw null;
        }
        CheckRowController childController = (CheckRowController) child;
        boolean parentChecked = parentFlag.element;
        // The child is disabled only when the parent is off and childEnabledOnUncheck is false,
        // and it shows checked only when both flags are on.
        if (!parentChecked && !this.childEnabledOnUncheck) {
            enabled = false;
        }
        childController.updateState(parentChecked && childFlag.element, enabled);
        return Unit.INSTANCE;
    }
}
