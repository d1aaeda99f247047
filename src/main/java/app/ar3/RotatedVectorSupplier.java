package app.ar3;

import app.func.ValueProvider;
import app.util2.ModelState;
import app.viewer.ModelAxes;

public final class RotatedVectorSupplier implements ValueProvider {
    public final ModelState source;
    public final int index;

    public RotatedVectorSupplier(ModelState source, int index) {
        this.index = index;
        this.source = source;
    }

    /**
     * Builds a new ModelAxes from source's current value on every call, so later changes to source
     * show through. Indexes 0–2 pick a case, and any other index takes the last one.
     */
    @Override public final Object get() {
        switch (index) {
            case 0: return new ModelAxes(((ModelAxes) source.element).forward, -((ModelAxes) source.element).up);
            case 1: return new ModelAxes(-((ModelAxes) source.element).getSignedXAxis(), ((ModelAxes) source.element).forward);
            case 2: return new ModelAxes(-((ModelAxes) source.element).up, -((ModelAxes) source.element).forward);
            default: return new ModelAxes(((ModelAxes) source.element).up, ((ModelAxes) source.element).getSignedXAxis());
        }
    }
}
