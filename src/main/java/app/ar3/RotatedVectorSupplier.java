package app.ar3;

import app.viewer.ModelAxes;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class RotatedVectorSupplier implements Function0 {
    public final Ref.ObjectRef source;
    public final int index;

    public RotatedVectorSupplier(Ref.ObjectRef source, int index) {
        this.index = index;
        this.source = source;
    }

    /**
     * Builds a new ModelAxes from source's current value on every call, so later changes to source
     * show through. Indexes 0–2 pick a case, and any other index takes the last one.
     */
    @Override public final Object invoke() {
        switch (index) {
            case 0: return new ModelAxes(((ModelAxes) source.element).forward, -((ModelAxes) source.element).up);
            case 1: return new ModelAxes(-((ModelAxes) source.element).rightAxis(), ((ModelAxes) source.element).forward);
            case 2: return new ModelAxes(-((ModelAxes) source.element).up, -((ModelAxes) source.element).forward);
            default: return new ModelAxes(((ModelAxes) source.element).up, ((ModelAxes) source.element).rightAxis());
        }
    }
}
