/*
 * Handles a toggle of a parent checkbox row. It sets the parent row to the new value, sets the
 * child row from two shared flags, and then hands the value and a CheckedSyncAction to a callback.
 * The rows and flags live in Kotlin Ref holders shared with other code, so the rows are read at
 * call time and must already be assigned by then.
 */
package app.ar3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ParentChildToggleAction implements Function1 {
    public final Ref.ObjectRef parent;
    public final Ref.ObjectRef child;
    public final Ref.BooleanRef parentCheckState;
    public final Ref.BooleanRef childCheckState;
    public final Function2 callbacks;
    public final boolean animated;

    public ParentChildToggleAction(Ref.ObjectRef parent, Ref.ObjectRef child, Ref.BooleanRef parentCheckState, Ref.BooleanRef childCheckState, Function2 callbacks, boolean animated) {
        this.parent = parent;
        this.child = child;
        this.parentCheckState = parentCheckState;
        this.childCheckState = childCheckState;
        this.callbacks = callbacks;
        this.animated = animated;
    }

    @Override
    public final Object invoke(Object o) {
        Boolean value = (Boolean) o;
        boolean checked = value.booleanValue();
        Ref.ObjectRef parentRef = this.parent;
        Object parentRow = parentRef.element;
        if (parentRow != null) {
            ((CheckRowController) parentRow).updateState(checked, false);
            Ref.ObjectRef childRef = this.child;
            Object childRow = childRef.element;
            // The child shows the AND of both shared flags as they stand now, not the new value,
            // and this method never changes those flags itself.
            if (childRow != null) {
                ((CheckRowController) childRow).updateState(this.parentCheckState.element && this.childCheckState.element, false);
                this.callbacks.invoke(value, new CheckedSyncAction(this.parentCheckState, checked, this.childCheckState, parentRef, childRef, this.animated));
                return Unit.INSTANCE;
            }
            Intrinsics.throwUninitializedPropertyAccessException("child");
            throw null;
        }
        // An unassigned row throws, and the parent is checked first.
        Intrinsics.throwUninitializedPropertyAccessException("parent");
        throw null;
    }
}
