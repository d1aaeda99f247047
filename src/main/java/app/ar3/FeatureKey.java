/*
 * Immutable key of five values with matching equality and hashing, so it can serve as a map or set
 * key.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

public final class FeatureKey {
    public final int source;
    public final ModelElement projection;
    public final float ceiling;
    public final DisplayMode mode;
    public final float scale;

    public FeatureKey(int source, ModelElement projection, float ceiling, DisplayMode mode, float scale) {
        // projection must not be null, while mode may be, since hashCode maps a null mode to 0.
        Intrinsics.checkNotNullParameter(projection, "projection");
        this.source = source;
        this.projection = projection;
        this.ceiling = ceiling;
        this.mode = mode;
        this.scale = scale;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FeatureKey)) return false;
        FeatureKey o = (FeatureKey) other;
        if (source != o.source) return false;
        // projection is compared by identity, so two distinct but equal projection objects make
        // the keys unequal.
        if (projection != o.projection) return false;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which is
        // consistent with Float.hashCode.
        if (Float.compare(ceiling, o.ceiling) != 0) return false;
        if (mode != o.mode) return false;
        return Float.compare(scale, o.scale) == 0;
    }

    @Override
    public final int hashCode() {
        // Fields are combined with the usual multiply-by-31 scheme, in declaration order.
        int result = Integer.hashCode(source) * 31;
        result = (projection.hashCode() + result) * 31;
        result = (result + Float.hashCode(ceiling)) * 31;
        result = ((mode == null ? 0 : mode.hashCode()) + result) * 31;
        return Float.hashCode(scale) + result;
    }

    @Override
    public final String toString() { return "FeatureKey(source=" + source + ", projection=" + projection + ", ceiling=" + ceiling + ", mode=" + mode + ", scale=" + scale + ")"; }
}
