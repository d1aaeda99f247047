package app.ar3;

import app.license.LicenseManager;
import app.viewer.CallbackDispatcher2;

/**
 * kind picks the action. 0 isolates elements of the current model, 1 runs alignSource.b(), and any
 * other kind returns m1.x_2.a for the activity.
 */
public final class CallbackSupplier implements d6.a_2 {
   public final int kind;
   public final ArCalloutController controller;

   public CallbackSupplier(ArCalloutController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final Object b() {
      switch (this.kind) {
         case 0 -> {
            ModelRenderer model = (ModelRenderer)this.controller.viewProvider.b();
            if (model != null) {
               // Isolated models skip the license check. Unlicensed users otherwise get the
               // pro-feature dialog instead of the dispatch.
               if (model.isolated || new LicenseManager(this.controller.activity).getLicenseStatus().isLicensed()) {
                  this.controller.onTap.dispatch(new CallbackDispatcher2(this.controller, 6, model));
               } else {
                  ModelAxisDialogs.showProFeatureDialog(this.controller.activity, "Изоляция элементов", true);
               }
            }

            return p5.h_2.a;
         }
         case 1 -> {
            this.controller.alignSource.b();
            return p5.h_2.a;
         }
         default -> {
            return m1.x_2.a(this.controller.activity);
         }
      }
   }
}
