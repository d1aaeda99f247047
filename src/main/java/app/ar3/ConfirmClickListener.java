/*
 * Handles the confirm tap of an axes-choice dialog. When the axes held in the reference match the
 * entry's current axes, the dialog just closes. Otherwise the buttons are locked, the dialog stops
 * being cancelable, and a coroutine passes the chosen axes to dismissAndNavigate.
 */
package app.ar3;

import android.view.View;

import com.google.android.material.button.MaterialButton;

import java.util.Iterator;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import app.viewer.ModelAxes;
import app.viewer.ModelEntry;

public final class ConfirmClickListener implements View.OnClickListener {
    /**
     * Holder of the chosen axes; it is read at click time, not at construction, so the latest
     * selection counts.
     */
    public final Ref.ObjectRef state;
    public final ModelEntry config;
    public final Dialog dialog;
    public final MaterialButton firstButton;
    public final MaterialButton secondButton;
    public final MaterialButton thirdButton;
    public final AppCompatActivity scope;
    public final Function0 callback;

    public ConfirmClickListener(
        Ref.ObjectRef state, ModelEntry config, Dialog dialog,
        MaterialButton firstButton, MaterialButton secondButton, MaterialButton thirdButton,
        AppCompatActivity scope, Function0 callback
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
        Ref.ObjectRef state = this.state;
        Object currentAxes = state.element;
        ModelEntry config = this.config;
        // The selection is unchanged, so there is nothing to apply and closing the dialog is
        // enough.
        if (Intrinsics.areEqual(currentAxes, config.axes)) {
            dialog.dismiss();
            return;
        }

        // The value is captured before launching, so the coroutine works with the axes chosen at
        // this moment even if the holder changes later.
        ModelAxes axes = (ModelAxes) state.element;
        MaterialButton[] buttons = {firstButton, secondButton, thirdButton};
        Iterator iterator = ArraysKt.asList(buttons).iterator();
        // Disabling all three buttons and blocking cancel keeps the user from starting a second
        // job or closing the dialog while this one runs.
        while (iterator.hasNext()) {
            ((MaterialButton)iterator.next()).setEnabled(false);
        }
        dialog.setCancelable(false);
        AppCompatActivity activity = scope;
        // The job runs on the activity's lifecycle scope, so it is cancelled if the activity is
        // destroyed.
        BuildersKt.launch(
            LifecycleOwnerKt.getLifecycleScope(activity),
            EmptyCoroutineContext.INSTANCE,
            CoroutineStart.DEFAULT,
            (coroutineScope, continuation) -> DismissAndNavigateJobKt.dismissAndNavigate(
                dialog, callback, activity,
                firstButton, secondButton, thirdButton,
                config, axes, (Continuation) continuation
            )
        );
    }
}
