package app.ar3;

import android.view.View;

import com.google.android.material.button.MaterialButton;

import java.util.Iterator;

import app.function.ValueProvider;
import app.ui.HostActivity;
import app.ui.LoadingDialog;
import app.util2.ModelState;
import app.viewer.ModelAxes;
import app.viewer.ModelEntry;

/**
 * Handles confirming the chosen axes in the loading dialog.
 */
public final class ConfirmClickListener implements View.OnClickListener {
    public final ModelState state;
    public final ModelEntry config;
    public final LoadingDialog dialog;
    public final MaterialButton firstButton;
    public final MaterialButton secondButton;
    public final MaterialButton thirdButton;
    public final HostActivity scope;
    public final ValueProvider callback;

    public ConfirmClickListener(
        ModelState state, ModelEntry config, LoadingDialog dialog,
        MaterialButton firstButton, MaterialButton secondButton, MaterialButton thirdButton,
        HostActivity scope, ValueProvider callback
    ) {
        this.state = state;
        this.config = config;
        this.dialog = dialog;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.scope = scope;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        ModelState state = this.state;
        Object currentAxes = state.current;
        ModelEntry config = this.config;
        // Unchanged axes need no work, so the dialog just closes.
        if (e6.j.a(currentAxes, config.axes)) {
            dialog.dismiss();
            return;
        }

        ModelAxes axes = (ModelAxes) state.current;
        // All three buttons are disabled and the dialog is made non-cancelable, so no second click
        // or dismissal can happen while the job runs.
        MaterialButton[] buttons = {firstButton, secondButton, thirdButton};
        Iterator iterator = q5.i.q0(buttons).iterator();
        while (iterator.hasNext()) {
            ((MaterialButton)iterator.next()).setEnabled(false);
        }
        dialog.setCancelable(false);
        HostActivity activity = scope;
        // The job runs in a scope tied to the activity and receives the selected axes.
        n6.u_2.j(
            androidx.lifecycle.q0_2.a(activity),
            null,
            new DismissAndNavigateJob(
                dialog, callback, activity,
                firstButton, secondButton, thirdButton,
                config, axes, null
            ),
            3
        );
    }
}
