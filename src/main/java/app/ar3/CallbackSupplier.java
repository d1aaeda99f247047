package app.ar3;

import app.license.LicenseManager;
import app.viewer.DragCommand;

/**
 * kind picks the action. 0 isolates elements of the current model, 1 runs alignSource.invoke(), and
 * any other kind returns the controller's callout preferences.
 */
public final class CallbackSupplier implements kotlin.jvm.functions.Function0 {
   public final int kind;
   public final ArCalloutController controller;

   public CallbackSupplier(ArCalloutController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0 -> {
            ModelRenderer model = (ModelRenderer)this.controller.viewProvider.invoke();
            if (model != null) {
               // Isolated models skip the license check. Unlicensed users otherwise get the
               // pro-feature dialog instead of the dispatch.
               if (model.isolated || new LicenseManager(this.controller.activity).getLicenseStatus().getHasProAccess()) {
                  this.controller.onTap.invoke(new DragCommand(this.controller, 6, model));
               } else {
                  ModelAxisDialogs.showProFeatureDialog(this.controller.activity, "Изоляция элементов", true);
               }
            }

            return kotlin.Unit.INSTANCE;
         }
         case 1 -> {
            this.controller.alignSource.invoke();
            return kotlin.Unit.INSTANCE;
         }
         default -> {
            // The callout preferences, where the controller keeps hide_element_callouts.
            return this.controller.getCalloutPrefs();
         }
      }
   }
}
