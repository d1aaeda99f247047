/*
 * Maps an element index to a double value for a layer.
 */
package app.ar3;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class LayerSampler implements Function1 {
    public final ModelRenderer owner;
    public final PreviewSection filter;
    public final Pair valueSource;
    public final CameraSection range;
    public final double scale;

    public LayerSampler(ModelRenderer owner, PreviewSection filter, Pair valueSource, CameraSection range, double scale) {
        this.owner = owner;
        this.filter = filter;
        this.valueSource = valueSource;
        this.range = range;
        this.scale = scale;
    }

    @Override
    public final Object invoke(Object index) {
        int i = (Integer) index;
        // An active section with a visible element yields the pair's first value; otherwise a
        // visible range yields scale, and any other index yields 0.0.
        return owner.sectionActive && filter.isElementVisible(i) ? ((Number) valueSource.getFirst()).doubleValue() : range.isVisible(i) ? scale : 0.0;
    }
}
