/*
 * Closes an InfoSheetDialog when invoked, with kind choosing how. Kinds 2 and 6, and every value
 * below 0 or above 9, call cancel(); the rest call dismiss(). On Android, cancel() also fires any
 * OnCancelListener before it dismisses, while dismiss() does not, so kind decides whether cancel
 * handling runs.
 */
package app.ifc;

import app.ar3.InfoSheetDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DialogDismissAction implements Function0 {
    public final int kind;

    public final InfoSheetDialog dialog;

    public DialogDismissAction(InfoSheetDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                break;
            case 1:
                this.dialog.dismiss();
                break;
            case 2:
                this.dialog.cancel();
                break;
            case 3:
                this.dialog.dismiss();
                break;
            case 4:
                this.dialog.dismiss();
                break;
            case 5:
                this.dialog.dismiss();
                break;
            case 6:
                this.dialog.cancel();
                break;
            case 7:
                this.dialog.dismiss();
                break;
            case 8:
                this.dialog.dismiss();
                break;
            case 9:
                this.dialog.dismiss();
                break;
            // Negative kinds and kinds above 9 end up here and cancel the dialog.
            default:
                this.dialog.cancel();
                break;
        }
        return Unit.INSTANCE;
    }
}
