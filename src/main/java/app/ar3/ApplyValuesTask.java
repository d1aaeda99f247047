/*
 * Deferred callback that applies a model's hidden indices, isolated selection and per-item opacity
 * values to a renderer, marks the renderer dirty and saves the panel's preferences. It acts only
 * if the panel still holds the same renderer and model id it was created for; otherwise it returns
 * Unit and changes nothing.
 */
package app.ar3;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ApplyValuesTask implements kotlin.jvm.functions.Function0 {
    public final LayerPanel panel;
    public final ModelRenderer renderer;
    public final String modelId;
    public final HashSet hiddenIndices;
    public final Set selection;
    public final Map values;

    public ApplyValuesTask(LayerPanel layerPanel, ModelRenderer modelRenderer, String modelId, HashSet hiddenIndices, Set selection, Map values) {
        this.panel = layerPanel;
        this.renderer = modelRenderer;
        this.modelId = modelId;
        this.hiddenIndices = hiddenIndices;
        this.selection = selection;
        this.values = values;
    }

    @Override
    public final Object invoke() {
        LayerPanel layerPanel = this.panel;
        ModelRenderer modelRenderer = this.renderer;
        String id = this.modelId;
        HashSet hidden = this.hiddenIndices;
        Set selected = this.selection;
        Map map = this.values;
        if (layerPanel.modelHolder.invoke() == modelRenderer && Intrinsics.areEqual(layerPanel.modelId, id)) {
            modelRenderer.setHiddenIndices(hidden);
            modelRenderer.setIsolatedIndices(selected);
            Intrinsics.checkNotNullParameter(map, "values");
            int size = map.size();
            // The map is copied according to its size: empty gives an empty map, one entry gives a
            // singleton map, and more entries give a LinkedHashMap copy that keeps insertion
            // order, so later changes to the caller's map do not reach the renderer.
            modelRenderer.opacityOverrides = size != 0 ? size != 1 ? new LinkedHashMap(map) : MapsKt.toSingletonMap(map) : MapsKt.emptyMap();
            modelRenderer.dirty = true;
            layerPanel.persistPrefs();
        }
        return kotlin.Unit.INSTANCE;
    }
}
