/*
 * Dialog button handler whose action code, fixed at construction, picks the response: 0 finishes
 * the context as a ModelPlanActivity, and any other code passes the context to
 * ModelAxisDialogs.handleDialogChoice; the pressed button index is ignored.
 */
package app.ar3;

import android.content.Context;
import android.content.DialogInterface;

import com.example.bim_inspector.ui.ModelPlanActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Context context;

    public DialogActionListener(Context context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            // Action 0 casts the context, so it must only be used with a ModelPlanActivity context
            // or a ClassCastException follows.
            case 0:
                ((ModelPlanActivity) this.context).finish();
                return;
            default:
                ModelAxisDialogs.handleDialogChoice(this.context);
                return;
        }
    }
}
