/*
 * One-argument callback whose behaviour depends on kind. Kind 0 records a Boolean in a shared
 * BooleanRef and forwards it to an ArPlacementCallback. Any other kind treats the argument as a
 * face number, looks that face up in a MeshIndex and adds the face's index to a LinkedHashSet.
 * Either way it returns Unit.
 */
package app.ar3;

import java.io.Serializable;
import java.util.LinkedHashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ToggleCallback implements Function1 {
    public final int kind;
    public final Serializable source;
    public final Object sink;

    public ToggleCallback(Serializable serializable, Object obj, int i) {
        this.kind = i;
        this.source = serializable;
        this.sink = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Ref.BooleanRef booleanRef = (Ref.BooleanRef) this.source;
                ArPlacementCallback arPlacementCallback = (ArPlacementCallback) this.sink;
                Boolean bool = (Boolean) obj;
                // The value is stored before forwarding, so the ref already holds the new value
                // while the callback runs. Assigning it unboxes the Boolean, so a null argument
                // throws here.
                booleanRef.element = bool;
                arPlacementCallback.invoke(bool);
                break;
            default:
                // The number must be a valid position in faces, or get throws. A repeated index is
                // kept only once, and insertion order is preserved.
                int intValue = ((Number) obj).intValue();
                ((LinkedHashSet) this.source).add(((MeshGeometry) ((MeshIndex) this.sink).faces.get(intValue)).index);
                break;
        }
        return Unit.INSTANCE;
    }
}
