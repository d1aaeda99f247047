/*
 * Click handler for ElementAlignmentController buttons, where mode picks the action. The actions
 * are: restart alignment with the same targets, stop it, queue an immediate depth probe, or begin
 * measuring the current reference point. Probes are sent as DepthProbeTask objects through the
 * controller's hitSnapshot callback, tagged with the session id read at click time.
 */
package app.ar3;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class MeasureClickListener implements View.OnClickListener {
    public final int mode;

    public final ElementAlignmentController controller;

    public MeasureClickListener(ElementAlignmentController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ElementAlignmentController controller = this.controller;
                // Copies the targets before stopAlignment runs, so the restart receives the
                // original list whatever stopping does to the controller's collection.
                List targets = CollectionsKt.toList(controller.targets);
                controller.stopAlignment();
                controller.startAlignment(targets);
                return;
            case 1:
                this.controller.stopAlignment();
                return;
            case 2:
                ElementAlignmentController controller2 = this.controller;
                // When onFailed.invoke() yields false, alignment is stopped and only the dialog is
                // shown; no probe is queued.
                if (!((Boolean) controller2.onFailed.invoke()).booleanValue()) {
                    controller2.stopAlignment();
                    ModelAxisDialogs.showProFeatureDialog(controller2.activity, "Привязка по элементам", true);
                    return;
                }
                // The session id is captured before the button is disabled, and the task carries
                // it with third argument 3.
                int session = controller2.sessionId.get();
                View view2 = controller2.primaryButton;
                if (view2 != null) {
                    view2.setEnabled(false);
                }
                controller2.hitSnapshot.invoke(new DepthProbeTask(controller2, session, 3));
                return;
            default:
                ElementAlignmentController controller3 = this.controller;
                // Acts only when settling and prompting are both true; otherwise the click does
                // nothing. Both flags are cleared before the probe is queued, so another tap
                // before they are set again is ignored.
                if (controller3.settling && controller3.prompting) {
                    int session2 = controller3.sessionId.get();
                    controller3.prompting = false;
                    controller3.settling = false;
                    MaterialButton materialButton = controller3.primaryButton;
                    if (materialButton != null) {
                        materialButton.setText("Измерение…");
                        materialButton.setEnabled(false);
                        materialButton.setAlpha(0.42f);
                    }
                    View view3 = controller3.repeatButton;
                    if (view3 != null) {
                        // 8 is View.GONE, so the repeat button is removed from layout while
                        // measuring.
                        view3.setVisibility(8);
                    }
                    TextView textView = controller3.statusText;
                    if (textView != null) {
                        // targetIndex is zero-based, so index 0 with three targets reads as point
                        // 1 of 3.
                        textView.setText("Опорная точка " + (controller3.targetIndex + 1) + " из " + controller3.targets.size() + " · удерживайте прицел на точке и слегка смещайте камеру");
                    }
                    // Queues the immediate probe with third argument 0, using the same session id
                    // as the delayed deadline task below.
                    controller3.hitSnapshot.invoke(new DepthProbeTask(controller3, session2, 0));
                    View view4 = controller3.overlayView;
                    if (view4 != null) {
                        // Runs 8200 ms later with the same session id; nothing is scheduled when
                        // overlayView is null. The timeout queues the deadline check of the probe.
                        view4.postDelayed(() -> controller3.hitSnapshot.invoke(new DepthProbeTask(controller3, session2, 2)), 8200L);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
