package app.ar3;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.ar4.LabeledSlider;

import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.Set;

/**
 * Owns the placement popup window and the last slider value used outside selection mode.
 */
public final class PlacementPopup {
    public final ARPlacementActivity activity;
    public final ArButtonState panel;
    public final ArPlacementCallback state;
    public float lastSliderValue;
    public PopupWindow popup;

    public PlacementPopup(ARPlacementActivity aRPlacementActivity, Handler handler, ArButtonState arButtonState,
            ArPlacementCallback arPlacementCallback) {
        this.activity = aRPlacementActivity;
        this.panel = arButtonState;
        this.state = arPlacementCallback;
        // Starts at 1.0, so the first switch back out of selection mode shows 100 on the slider.
        this.lastSliderValue = 1.0f;
    }

    /**
     * Checked means selection mode, which shows the renderer's average opacity. Unchecked restores
     * lastSliderValue. Both values are 0..1 fractions.
     */
    public static final void updateMode(e6.o_2 keepScene, ModelRenderer renderer, PlacementPopup popup, e6.s_2 sliderControl,
            TextView opacityValue, TextView modeText, Set hiddenIds, MaterialButton wholeButton, MaterialButton selectionButton,
            boolean checked) {
        keepScene.b = checked;
        float value = checked ? renderer.averageOpacity() : popup.lastSliderValue;
        Object obj = sliderControl.c;
        LabeledSlider opacitySlider = null;
        if (obj != null) {
            opacitySlider = (LabeledSlider) obj;
        } else {
            e6.j.h("sliderControl");
            throw null;
        }

        // Multiplying by 100 puts the fraction on the slider's 0..100 scale, e.g. 0.45 becomes
        // 45.0.
        opacitySlider.setValue(a.a_2.m(c2.a0_2.V(value * 100.0f), 0.0f, 100.0f));

        StringBuilder sb = new StringBuilder();
        Object obj4 = sliderControl.c;

        LabeledSlider opacitySlider2 = null;
        if (obj4 != null) {
            opacitySlider2 = (LabeledSlider) obj4;
        } else {
            e6.j.h("sliderControl");
            throw null;
        }

        // The label is built from the slider's own value, so it shows what the slider accepted,
        // not the raw input.
        int displayedOpacity = c2.a0_2.V(opacitySlider2.getValue());
        opacityValue.setText(sb.append(displayedOpacity).append(" %").toString());

        // In selection mode the label shows the size of the hiddenIds set passed in.
        modeText.setText(keepScene.b ? "Выбрано: " + hiddenIds.size() : "Видимость модели");
        styleButtons(wholeButton, keepScene, selectionButton, popup);
    }

    /**
     * Both buttons get the same style. Their flags are keepScene.b and its negation, so exactly
     * one of them is marked selected.
     */
    public static final void styleButtons(MaterialButton wholeButton, e6.o_2 keepScene, MaterialButton selectionButton, PlacementPopup popup) {
        p5.b_2[] pairs = {
                new p5.b_2(wholeButton, !keepScene.b),
                new p5.b_2(selectionButton, keepScene.b)
        };
        for (p5.b_2 data : (List<p5.b_2>) q5.i.q0(pairs)) {
            MaterialButton button = (MaterialButton) data.b;
            boolean isSelected = (boolean) ((Boolean) data.c);
            button.setAllCaps(false);
            button.setTextSize(12.0f);
            int minSize = 0;
            button.setMinWidth(minSize);
            button.setMinimumWidth(minSize);
            button.setPadding(popup.dpToPx(4), minSize, popup.dpToPx(4), minSize);
            button.setCornerRadius(popup.dpToPx(8));
            button.setSelected(isSelected);
            button.setBackgroundTintList(ColorStateList.valueOf(isSelected ? -9619751 : -218564101));
            button.setTextColor(isSelected ? -1 : -14671063);
            // A disabled button is dimmed to 40 % alpha whether or not it is selected.
            button.setAlpha(button.isEnabled() ? 1.0f : 0.4f);
        }
    }

    /**
     * Scales dp by display density, e.g. 8 dp at density 2.75 gives 22.0 before conversion to int.
     */
    public final int dpToPx(int dp) {
        return c2.a0_2.V(dp * this.activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Safe to call with no popup open; the field always ends up null.
     */
    public final void dismissPopup() {
        PopupWindow popup = this.popup;
        if (popup != null) {
            popup.dismiss();
        }
        this.popup = null;
    }
}
