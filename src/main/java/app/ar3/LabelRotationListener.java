package app.ar3;

import android.view.View;

import app.dispatch.DispatchRunnable;

/**
 * Re-places an overlay label whenever its layout changes (new text, new size). The placement is
 * posted (DispatchRunnable kind 13 → OverlayLabelLayout.placeLabel) so it runs after the current
 * layout pass.
 */
public final class LabelRotationListener implements View.OnLayoutChangeListener {
    public final OverlayLabelLayout layout;
    public final View label;

    public LabelRotationListener(OverlayLabelLayout layout, View label) {
        this.layout = layout;
        this.label = label;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        label.post(new DispatchRunnable(layout, 13, label));
    }
}
