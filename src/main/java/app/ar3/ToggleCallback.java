package app.ar3;

import java.io.Serializable;
import java.util.LinkedHashSet;

public final class ToggleCallback implements d6.l_2 {
    public final int kind;
    public final Serializable source;
    public final Object sink;

    public ToggleCallback(Serializable serializable, Object obj, int i) {
        this.kind = i;
        this.source = serializable;
        this.sink = obj;
    }

    @Override
    public final Object j(Object obj) {
        switch (this.kind) {
            case 0:
                e6.o_2 booleanRef = (e6.o_2) this.source;
                ArPlacementCallback arPlacementCallback = (ArPlacementCallback) this.sink;
                Boolean bool = (Boolean) obj;
                // The ref is updated before the callback runs, so it already holds the value at
                // that point.
                booleanRef.b = bool;
                arPlacementCallback.j(bool);
                break;
            default:
                int intValue = ((Number) obj).intValue();
                ((LinkedHashSet) this.source).add(((TaggedEdge) ((MeshIndex) this.sink).faces.get(intValue)).id);
                break;
        }
        return p5.h_2.a;
    }
}
