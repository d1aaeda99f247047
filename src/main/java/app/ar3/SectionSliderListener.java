package app.ar3;

import android.widget.TextView;

import app.content.TextFormat;
import app.util.AppHelpers;

import java.util.Set;

/**
 * Drives the section cut from a 0 to 100 percent slider and ignores changes made by code rather
 * than the user.
 */
public final class SectionSliderListener implements w3.a_2 {
    public final e6.o_2 state;
    public final PlacementPopup sceneState;
    public final TextView valueLabel;
    public final ModelRenderer scene;
    public final Set listeners;

    public SectionSliderListener(e6.o_2 booleanRef, PlacementPopup placementPopup, TextView textView, ModelRenderer modelRenderer, Set set) {
        this.state = booleanRef;
        this.sceneState = placementPopup;
        this.valueLabel = textView;
        this.scene = modelRenderer;
        this.listeners = set;
    }

    @Override
    public final void a(w3.d_2 slider, float value, boolean fromUser) {
        if (fromUser) {
            // Clamps value/100 into 0..1, while the label still shows the raw slider value.
            float coerceFloat = AppHelpers.coerceFloat(value / 100.0f, 0.0f, 1.0f);
            boolean flagged = this.state.b;
            // previousValue is updated only while state.b is false.
            if (!flagged) {
                this.sceneState.previousValue = coerceFloat;
            }
            this.sceneState.state.post(new DeferredUpdate(this.sceneState, this.scene, this.listeners, flagged, coerceFloat, 0));
            this.valueLabel.setText(TextFormat.formatFloat(value) + " %");
        }
    }
}
