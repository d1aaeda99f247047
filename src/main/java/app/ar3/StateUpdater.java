package app.ar3;

/**
 * The constructor decides kind: (panel, model) gives 0 and (model, panel) gives 1.
 */
public final class StateUpdater implements d6.a_2 {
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
   public final Object b() {
      switch (this.kind) {
         case 0 -> {
            LayerPanel layerPanel = this.panel;
            ModelRenderer renderer = this.model;
            // Acts only if the panel still holds this renderer, so a callback for a replaced model
            // changes nothing.
            if (layerPanel.modelHolder.b() == renderer) {
               renderer.opacityOverrides = q5.s_2.b;
               renderer.dirty = true;
            }

            return p5.h_2.a;
         }
         default -> {
            ModelRenderer renderer = this.model;
            LayerPanel layerPanel = this.panel;
            if (renderer.getVisibleIndices().isEmpty()) {
               renderer.hiddenCategories = q5.z_2.c0(renderer.hiddenCategories, renderer.primaryLabels.values());
            } else {
               renderer.selection = null;
               // hiddenIds and hiddenCategories end up referring to the same object.
               renderer.hiddenIds = renderer.hiddenCategories = q5.t_2.b;
               renderer.dirty = true;
            }

            // Both branches request a rebuild and save the panel state.
            renderer.needsRebuild = true;
            layerPanel.saveState();
            return p5.h_2.a;
         }
      }
   }
}
