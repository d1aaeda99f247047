package app.ar3;

public final class LayerSampler implements d6.l_2 {
    public final ModelRenderer owner;
    public final PreviewSection filter;
    public final p5.b_2 valueSource;
    public final CameraSection range;
    public final double scale;

    public LayerSampler(ModelRenderer owner, PreviewSection filter, p5.b_2 valueSource, CameraSection range, double scale) {
        this.owner = owner;
        this.filter = filter;
        this.valueSource = valueSource;
        this.range = range;
        this.scale = scale;
    }

    @Override
    public final Object j(Object index) {
        int i = (Integer) index;
        // Uses the value source only while the section is active and the element passes the
        // filter. Otherwise it gives scale for visible elements in range, else 0.
        return owner.sectionActive && filter.isElementVisible(i) ? ((Number) valueSource.b).doubleValue() : range.isVisible(i) ? scale : 0.0;
    }
}
