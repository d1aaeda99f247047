/*
 * Shows the model plan full screen. onCreate builds a PlanPanel with two ModelPlanCallback
 * instances (0 and 1), relabels its return button as a back action, restyles the status label as
 * plain text, shows the busy status and starts loading. launchLoad runs
 * BackgroundJobKt.loadPlanGeometry in the activity's lifecycle scope, so the coroutine is
 * cancelled when the activity is destroyed. It also keeps the Job, so that calling it again
 * cancels the running load before starting a new one.
 */
package com.example.bim_inspector.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import app.content.BackgroundJobKt;

import app.ar3.ModelPlanCallback;
import app.ar3.PlanPanel;

/** Полноэкранный вид плана модели. */
public final class ModelPlanActivity extends AppCompatActivity {
    public PlanPanel controls;
    public Job renderJob;
    /** Read by ModelPlanCallback before each action; carries no state. */
    public static int INITIAL_VALUE;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controls = new PlanPanel(this, new ModelPlanCallback(this, 0), new ModelPlanCallback(this, 1));
        // The panel root must contain a Button tagged "plan_return_ar"; it is found by tag, not by
        // id.
        Button returnButton = (Button) controls.root.findViewWithTag("plan_return_ar");
        returnButton.setText("Назад");
        returnButton.setContentDescription("Вернуться к превью");
        TextView statusLabel = controls.statusText;
        // The label stops reacting to taps and gets 18 dp of left and 8 dp of right padding, which
        // sets it apart from the buttons.
        statusLabel.setClickable(false);
        statusLabel.setTextSize(12f);
        statusLabel.setPadding(controls.dp(18), 0, controls.dp(8), 0);
        controls.updateStatus(true);
        controls.root.setVisibility(View.VISIBLE);
        // The panel is fully configured before it becomes the content view, so the first frame
        // already shows the busy state.
        setContentView(controls.root);
        launchLoad();
    }

    /**
     * Shows the busy status, then starts a new load. Any earlier renderJob is cancelled and then
     * replaced.
     */
    public void launchLoad() {
        controls.updateStatus(true);
        if (null != renderJob) {
            renderJob.cancel(null);
        }
        // Cancelling first keeps two loads from racing to fill the same panel.
        renderJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> BackgroundJobKt.loadPlanGeometry(this, c));
    }
}
