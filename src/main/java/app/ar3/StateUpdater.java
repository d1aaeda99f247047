/*
 * Performs one of two actions on a ModelRenderer for a LayerPanel, chosen by which constructor
 * overload built it: (panel, model) sets kind 0 and (model, panel) sets kind 1. Kind 0 clears
 * opacity overrides; kind 1 toggles visibility, then flags a rebuild and saves the panel's prefs.
 */
package app.ar3;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

public final class StateUpdater implements Function0 {
   public final int kind;
   public final ModelRenderer model;
   public final LayerPanel panel;

   public StateUpdater(LayerPanel panel, ModelRenderer model) {
      this.kind = 0;
      this.panel = panel;
      this.model = model;
   }

   public StateUpdater(ModelRenderer model, LayerPanel panel) {
      this.kind = 1;
      this.model = model;
      this.panel = panel;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0 -> {
            LayerPanel layerPanel = this.panel;
            ModelRenderer renderer = this.model;
            // Identity test; if the panel now holds another renderer, the call changes nothing.
            if (layerPanel.modelHolder.invoke() == renderer) {
               renderer.opacityOverrides = MapsKt.emptyMap();
               renderer.dirty = true;
            }

            return Unit.INSTANCE;
         }
         default -> {
            ModelRenderer renderer = this.model;
            LayerPanel layerPanel = this.panel;
            // With nothing visible, every category in categoryByIndex is added to the hidden set;
            // otherwise the selection, hidden ids and hidden categories are cleared.
            if (renderer.getVisibleIndices().isEmpty()) {
               renderer.hiddenCategories = SetsKt.plus(renderer.hiddenCategories, (Iterable) renderer.categoryByIndex.values());
            } else {
               renderer.selection = null;
               renderer.hiddenIds = SetsKt.emptySet();
               renderer.hiddenCategories = SetsKt.emptySet();
               renderer.dirty = true;
            }

            renderer.needsRebuild = true;
            layerPanel.persistPrefs();
            return Unit.INSTANCE;
         }
      }
   }
}
