/*
 * Function0 callback bound to a ModelPlanActivity that acts by mode: mode 0 starts launchLoad, any
 * other mode finishes the activity, and both return Unit.
 */
package app.ar3;

import com.example.bim_inspector.ui.ModelPlanActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ModelPlanCallback implements Function0 {
    public final ModelPlanActivity activity;
    public final int mode;

    public ModelPlanCallback(ModelPlanActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        Unit unit = Unit.INSTANCE;
        ModelPlanActivity modelPlanActivity = this.activity;
        // Only 0 is matched; every other value, negatives included, falls to default and closes
        // the screen.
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
