package app.ui;

import android.content.DialogInterface;

import com.example.bim_inspector.ui.ModelPlanActivity;

/** Kind 0: "Назад" of the "Не удалось открыть 2D" dialog closes the plan screen. */
public final class PlanDialogAction implements DialogInterface.OnClickListener {
    public final ModelPlanActivity activity;
    public final int kind;

    public PlanDialogAction(ModelPlanActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
