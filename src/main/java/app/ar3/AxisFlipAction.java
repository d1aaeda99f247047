/*
 * Applies a picked axis to a ModelAxes held in a shared ObjectRef, replacing the held instance
 * each time. Kind 0 makes the axis the new up value and works out the second value, while any
 * other kind keeps up and stores the negated axis.
 */
package app.ar3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import app.viewer.ModelAxes;

public final class AxisFlipAction implements Function1 {
    public final int kind;
    public final Ref.ObjectRef state;

    public AxisFlipAction(Ref.ObjectRef state, int i) {
        this.kind = i;
        this.state = state;
    }

    @Override
    public final Object invoke(Object o) {
        int axis = (Integer) o;
        switch (this.kind) {
            case 0:
                ModelAxes axes = (ModelAxes) this.state.element;
                int up = axes.up;
                ModelAxes current = (ModelAxes) this.state.element;
                int forward = current.forward;
                // Choosing the current forward axis (or its opposite) moves the old one over.
                int next = Math.abs(axis) != Math.abs(forward) ? forward : axis == forward ? -up : up;
                // E.g. with up 2 and forward 3, picking 3 gives next -2, picking -3 gives 2, and
                // picking 1 keeps forward at 3.
                this.state.element = new ModelAxes(axis, next);
                break;
            default:
                ModelAxes previous = (ModelAxes) this.state.element;
                this.state.element = new ModelAxes(previous.up, -axis);
                break;
        }
        return Unit.INSTANCE;
    }
}
