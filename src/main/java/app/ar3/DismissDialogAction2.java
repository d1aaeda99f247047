/*
 * Kotlin zero-argument callback that dismisses the held dialog and returns Unit. Every kind value
 * takes the same dismiss path, so kind has no effect on behavior.
 */
package app.ar3;

import android.app.Dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DismissDialogAction2 implements Function0 {
   public final int kind;

   public final Dialog dialog;

   public DismissDialogAction2(Dialog dialog, int kind) {
      this.kind = kind;
      this.dialog = dialog;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            this.dialog.dismiss();
            break;
         default:
            this.dialog.dismiss();
            break;
      }
      return Unit.INSTANCE;
   }
}
