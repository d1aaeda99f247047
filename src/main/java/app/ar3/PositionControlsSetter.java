package app.ar3;

import com.example.bim_inspector.ui.ARPositionControls;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stores the step chosen in a position-controls popup menu (the menu item id is the step index).
 * code 0 sets planIndex, 1 rotationIndex and 2 heightIndex. PositionMenuListener refreshes the
 * labels afterwards.
 */
public final class PositionControlsSetter implements Function1<Integer, Unit> {
    public final ARPositionControls controls;
    public final int code;

    public PositionControlsSetter(ARPositionControls controls, int code) {
        this.controls = controls;
        this.code = code;
    }

    @Override
    public Unit invoke(Integer index) {
        switch (code) {
            case 0:
                controls.planIndex = index;
                break;
            case 1:
                controls.rotationIndex = index;
                break;
            default:
                controls.heightIndex = index;
                break;
        }
        return Unit.INSTANCE;
    }
}
