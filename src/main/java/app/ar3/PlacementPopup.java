/*
 * Holds the placement popup and the shared styling for its two mode buttons. updateMode switches
 * between the whole-model mode and the selection mode: it records the choice, moves the opacity
 * slider to the renderer's average opacity or to the last remembered slider value, mirrors the
 * slider in a percent label, updates the mode text and restyles both buttons. dpToPx converts
 * sizes with the activity's display density.
 */
package app.ar3;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class PlacementPopup {
    public final ARPlacementActivity activity;
    public final ArButtonState panel;
    public final ArPlacementCallback state;
    /**
     * Stored as a fraction; updateMode multiplies it by 100 for the slider, so the initial 1.0
     * shows as 100.
     */
    public float lastSliderValue;
    public PopupWindow popup;

    public PlacementPopup(ARPlacementActivity aRPlacementActivity, Handler handler, ArButtonState arButtonState,
            ArPlacementCallback arPlacementCallback) {
        this.activity = aRPlacementActivity;
        this.panel = arButtonState;
        this.state = arPlacementCallback;
        this.lastSliderValue = 1.0f;
    }

    public static final void updateMode(Ref.BooleanRef keepScene, ModelRenderer renderer, PlacementPopup popup, Ref.ObjectRef sliderControl,
            TextView opacityValue, TextView modeText, Set hiddenIds, MaterialButton wholeButton, MaterialButton selectionButton,
            boolean checked) {
        // keepScene is shared with styleButtons, which reads it to decide which button is marked
        // selected.
        keepScene.element = checked;
        float value = checked ? renderer.averageOpacity() : popup.lastSliderValue;
        Object obj = sliderControl.element;
        Slider opacitySlider = null;
        if (obj != null) {
            opacitySlider = (Slider) obj;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("sliderControl");
            throw null;
        }

        // Scales the fraction to percent, rounds and clamps to 0..100: an average opacity of 0.456
        // becomes 45.6, rounds to 46 and sets the slider to 46.
        opacitySlider.setValue(RangesKt.coerceIn(MathKt.roundToInt(value * 100.0f), 0.0f, 100.0f));

        StringBuilder sb = new StringBuilder();
        Object obj4 = sliderControl.element;

        Slider opacitySlider2 = null;
        if (obj4 != null) {
            opacitySlider2 = (Slider) obj4;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("sliderControl");
            throw null;
        }

        // The label is built from the slider's value as read back, so it shows the clamped number,
        // for example 46 %.
        int displayedOpacity = MathKt.roundToInt(opacitySlider2.getValue());
        opacityValue.setText(sb.append(displayedOpacity).append(" %").toString());

        // In selection mode the text carries the size of hiddenIds, so three ids show the count 3.
        modeText.setText(keepScene.element ? "Выбрано: " + hiddenIds.size() : "Видимость модели");
        styleButtons(wholeButton, keepScene, selectionButton, popup);
    }

    /**
     * Both buttons get the same style. Their flags are keepScene.element and its negation, so exactly
     * one of them is marked selected.
     */
    public static final void styleButtons(MaterialButton wholeButton, Ref.BooleanRef keepScene, MaterialButton selectionButton, PlacementPopup popup) {
        Pair[] pairs = {
                new Pair(wholeButton, !keepScene.element),
                new Pair(selectionButton, keepScene.element)
        };
        for (Pair data : (List<Pair>) ArraysKt.asList(pairs)) {
            MaterialButton button = (MaterialButton) data.getFirst();
            boolean isSelected = (boolean) ((Boolean) data.getSecond());
            button.setAllCaps(false);
            button.setTextSize(12.0f);
            // Both TextView.setMinWidth and View.setMinimumWidth are zeroed, since each sets its
            // own lower bound on width.
            int minSize = 0;
            button.setMinWidth(minSize);
            button.setMinimumWidth(minSize);
            button.setPadding(popup.dpToPx(4), minSize, popup.dpToPx(4), minSize);
            button.setCornerRadius(popup.dpToPx(8));
            button.setSelected(isSelected);
            button.setBackgroundTintList(ColorStateList.valueOf(isSelected ? -9619751 : -218564101));
            button.setTextColor(isSelected ? -1 : -14671063);
            // Disabled buttons are drawn at 40 % alpha; the enabled state is only read, not
            // changed.
            button.setAlpha(button.isEnabled() ? 1.0f : 0.4f);
        }
    }

    public final int dpToPx(int dp) {
        // Rounds dp times density: 4 dp at density 2.75 is 11.0 px, and 8 dp gives 22 px.
        return MathKt.roundToInt(dp * this.activity.getResources().getDisplayMetrics().density);
    }

    public final void dismissPopup() {
        PopupWindow popup = this.popup;
        if (popup != null) {
            popup.dismiss();
        }
        // The field is cleared even when no popup was shown, so a repeated call does nothing.
        this.popup = null;
    }
}
