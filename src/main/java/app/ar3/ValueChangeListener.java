/*
 * Forwards slider moves made by the user into the section-cut state shared through Ref holders,
 * then refreshes the value label and the cut button through SectionCutPopup's static helpers.
 */
package app.ar3;

import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Set;

import com.google.android.material.slider.Slider;

import kotlin.jvm.internal.Ref;

/**
 * Слушатель изменений слайдера секущей плоскости. При изменении значения пользователем
 * сохраняет его и обновляет текстовое отображение и состояние кнопки.
 */
public final class ValueChangeListener implements Slider.OnChangeListener {
    public final ImageButton button;
    public final TextView label;
    public final Ref.BooleanRef ticks;
    public final Ref.FloatRef valueHolder;
    public final Set listeners;
    public final SectionCutPopup formatter;
    public final ModelRenderer sink;

    public ValueChangeListener(ImageButton button, TextView label, Ref.BooleanRef ticks,
                               Ref.FloatRef cutValueRef, Set cutListeners,
                               SectionCutPopup cutPopup, ModelRenderer renderer) {
        this.valueHolder = cutValueRef;
        this.label = label;
        this.ticks = ticks;
        this.formatter = cutPopup;
        this.button = button;
        this.sink = renderer;
        this.listeners = cutListeners;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        // Changes set from code are ignored, so syncing the slider programmatically neither
        // rewrites the stored value nor triggers the refresh again.
        if (fromUser) {
            // Written first because both helpers below read the value from this shared holder.
            valueHolder.element = value;
            SectionCutPopup.updateCutLabel(label, valueHolder);
            SectionCutPopup.updateCutButton(button, label, ticks, valueHolder, listeners, formatter, sink);
        }
    }
}
