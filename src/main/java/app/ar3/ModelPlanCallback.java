package app.ar3;

import com.example.bim_inspector.ui.ModelPlanActivity;

/**
 * Mode 0 calls launchLoad; any other mode value finishes the activity, so an unknown mode closes
 * the screen.
 */
public final class ModelPlanCallback implements d6.a_2 {
    public final ModelPlanActivity activity;
    public final int mode;

    public ModelPlanCallback(ModelPlanActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final Object b() {
        int i = this.mode;
        p5.h_2 unit = p5.h_2.a;
        ModelPlanActivity modelPlanActivity = this.activity;
        switch (i) {
            case 0: {
                int initialValue = ModelPlanActivity.INITIAL_VALUE;
                modelPlanActivity.launchLoad();
                return unit;
            }
            default: {
                int initialValue = ModelPlanActivity.INITIAL_VALUE;
                modelPlanActivity.finish();
                return unit;
            }
        }
    }
}
