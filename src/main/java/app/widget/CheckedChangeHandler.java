package app.widget;

import android.widget.CompoundButton;

import app.ar3.PlanPanel;

/** The snap switch of the plan's dimensions sheet: turns snapping of new points on or off. */
public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final PlanPanel panel;

    public CheckedChangeHandler(int kind, PlanPanel panel) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        panel.modelView.getMeasurements$app_release().snapEnabled = isChecked;
    }
}
