/*
 * Slider listener that turns a user's percentage into a section fraction, queues it through the
 * popup's state callback as a DeferredUpdate, and shows the value in a label. Changes made by code
 * (fromUser false) are ignored.
 */
package app.ar3;

import android.widget.TextView;

import app.content.TextFormat;

import com.google.android.material.slider.Slider;

import java.util.Set;

import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

public final class SectionSliderListener implements Slider.OnChangeListener {
    public final Ref.BooleanRef state;
    public final PlacementPopup sceneState;
    public final TextView valueLabel;
    public final ModelRenderer scene;
    public final Set listeners;

    public SectionSliderListener(Ref.BooleanRef booleanRef, PlacementPopup placementPopup, TextView textView, ModelRenderer modelRenderer, Set set) {
        this.state = booleanRef;
        this.sceneState = placementPopup;
        this.valueLabel = textView;
        this.scene = modelRenderer;
        this.listeners = set;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        if (fromUser) {
            // The slider works in percent, and the fraction is clamped to 0..1: 45 becomes 0.45
            // and 150 becomes 1. The label below still shows the unclamped value.
            float coerceFloat = RangesKt.coerceIn(value / 100.0f, 0.0f, 1.0f);
            boolean flagged = this.state.element;
            // lastSliderValue is updated only while state.element is false.
            if (!flagged) {
                this.sceneState.lastSliderValue = coerceFloat;
            }
            this.sceneState.state.invoke(new DeferredUpdate(this.sceneState, this.scene, this.listeners, flagged, coerceFloat, 0));
            this.valueLabel.setText(TextFormat.formatFloat(value) + " %");
        }
    }
}
