/*
 * Helps run a popup for a section cut taken from the camera. The static helpers read shared Ref
 * holders for the cut offset, the enabled flag and the axis choice. They queue a DeferredUpdate
 * through commandQueue and restyle the cut button, label and axis toggles. The open popup is kept
 * in one field so dismiss can close it and forget it.
 */
package app.ar3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.example.bim_inspector.R;
import com.google.android.material.button.MaterialButton;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SectionCutPopup {
    public final AppCompatActivity context;
    public final ActivityValueProvider sectionState;
    public final ArPlacementCallback commandQueue;
    public PopupWindow popupWindow;

    public SectionCutPopup(AppCompatActivity context, ActivityValueProvider sectionState, ArPlacementCallback commandQueue) {
        this.context = context;
        this.sectionState = sectionState;
        this.commandQueue = commandQueue;
    }

    /**
     * An offset above zero counts as active: the button gets the accent tint and copies the
     * label's text as its description. Otherwise it gets the dark tint and a fixed description.
     * The offset and flag are read once and handed to DeferredUpdate as primitives, so later
     * changes to the Refs do not reach this queued update.
     */
    public static final void updateCutButton(ImageButton cutButton, TextView label, Ref.BooleanRef cutEnabled, Ref.FloatRef state, Set commands, SectionCutPopup this$0, ModelRenderer camera) {
        float offset = state.element;
        boolean isEnabled = cutEnabled.element;
        this$0.commandQueue.invoke(new DeferredUpdate(this$0, camera, commands, isEnabled, offset, 1));
        cutButton.setColorFilter(offset > 0.0F ? -9619751 : -14671063);
        cutButton.setContentDescription(offset > 0.0F ? label.getText() : "Срез модели от камеры");
    }

    /**
     * Exactly 0 shows the "off" text. Any other value, including a negative one, is shown with one
     * decimal in the default locale, so 2.5 displays as 2.5 or 2,5 depending on the locale.
     */
    public static final void updateCutLabel(TextView label, Ref.FloatRef state) {
        label.setText(state.element == 0.0f
                ? "Срез от камеры · выкл."
                : "Срез от камеры · " + String.format(Locale.getDefault(), "%.1f", Arrays.copyOf(new Object[]{Float.valueOf(state.element)}, 1)) + " м");
    }

    /**
     * This works even when no popup is open, and clearing the field makes a repeat call do
     * nothing.
     */
    public final void dismiss() {
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) popupWindow.dismiss();
        this.popupWindow = null;
    }

    /**
     * The cast truncates toward zero. For example, 6 dp at density 2.75 is 16.5, which becomes 16
     * px.
     */
    public final int dpToPx(int v) {
        return (int) (v * this.context.getResources().getDisplayMetrics().density);
    }

    /**
     * The two buttons act as a pair. The first is selected when axisX is false and the second when
     * it is true, so exactly one shows the selected fill and text color. Disabled buttons are
     * drawn at 40% alpha.
     */
    public static final void styleToggleButtons(MaterialButton isAxis, Ref.BooleanRef axisX, MaterialButton axisY, SectionCutPopup section) {
        for (Pair item : (List<Pair>) ArraysKt.toList(new Pair[]{new Pair(isAxis, Boolean.valueOf(!axisX.element)), new Pair(axisY, Boolean.valueOf(axisX.element))})) {
            MaterialButton button = (MaterialButton) item.getFirst();
            boolean selected = ((Boolean) item.getSecond()).booleanValue();
            button.setAllCaps(false);
            button.setTextSize(12.0f);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(section.dpToPx(6), 0, section.dpToPx(6), 0);
            button.setCornerRadius(section.dpToPx(8));
            button.setSelected(selected);
            button.setBackgroundTintList(ColorStateList.valueOf(selected ? -9619751 : -218564101));
            button.setTextColor(selected ? -1 : -14671063);

            float alpha = button.isEnabled() ? 1.0f : 0.4f;
            button.setAlpha(alpha);
        }
    }

    /**
     * The font resource must load; if ResourcesCompat returns null, this throws
     * IllegalArgumentException rather than keeping the default typeface.
     */
    public static final TextView createLabel(SectionCutPopup section, String label) {
        TextView view = new TextView(section.context);
        view.setText(label);
        view.setTextSize(14.0f);
        view.setTextColor(-14671063);
        Context context = view.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        Typeface typefaceSemiBold = ResourcesCompat.getFont(context, R.font.inter_semibold);
        if (typefaceSemiBold == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        view.setTypeface(typefaceSemiBold);
        return view;
    }
}
