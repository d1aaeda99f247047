package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

import app.ar3.ModeSwitchAction;
import app.ar3.ModelRenderer;
import app.ar3.PopupDismissListener;
import app.ar3.PreviewSection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Owner of the section popup of the 3D preview: the cut axis, the cut position (0..100 % of the
 * model along the axis), the scope (whole model or the selection) and the side. Every change is
 * applied to the renderer on the GL thread and echoed in the popup's label. popup is non-null
 * while the window is shown.
 */
public final class PopupHolder {
    /** Axis shown by each axis button; ModeSwitchAction mode 0 maps choice 0, 1, 2 to 2, 0, 1. */
    private static final String[] AXIS_CHOICES = {"Z", "X", "Y"};
    private static final String[] AXIS_NAMES = {"X", "Y", "Z"};

    public final View anchor;
    public final GLSurfaceView surface;
    public final ModelRenderer renderer;
    public PopupWindow popup;

    public PopupHolder(View anchor, GLSurfaceView surface, ModelRenderer renderer) {
        this.anchor = anchor;
        this.surface = surface;
        this.renderer = renderer;
    }

    /** Applies state.element (a PreviewSection) to the renderer and describes it in label. */
    public static void update$default(Ref.ObjectRef state, PopupHolder holder, TextView label, ModelRenderer renderer) {
        final PreviewSection section = (PreviewSection) state.element;
        label.setText(describe(section));
        holder.surface.queueEvent(() -> renderer.setSectionState(section));
        holder.surface.requestRender();
    }

    private static String describe(PreviewSection section) {
        if (!section.hasValidRange()) {
            return "Разрез выключен";
        }
        StringBuilder text = new StringBuilder("Разрез · ");
        text.append(section.axis >= 0 && section.axis < 3 ? AXIS_NAMES[section.axis] : "?");
        text.append(" · ").append(Math.round(section.fraction * 100f)).append(" %");
        if (section.selectedOnly) text.append(" · выбранные");
        if (section.reverse) text.append(" · обратная сторона");
        return text.toString();
    }

    public void dismiss() {
        PopupWindow window = this.popup;
        if (window != null) {
            window.dismiss();
        }
        this.popup = null;
    }

    /** Opens the popup for section, replacing one that is open. */
    public void show(PreviewSection section) {
        dismiss();
        Context context = anchor.getContext();
        final Ref.ObjectRef state = new Ref.ObjectRef();
        state.element = section;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(12);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundColor(Color.WHITE);

        final TextView label = new TextView(context);
        label.setTextSize(13f);
        label.setTextColor(0xFF202329);
        label.setText(describe(section));
        content.addView(label);

        int axisChoice = section.axis == 2 ? 0 : section.axis == 0 ? 1 : 2;
        addChoiceRow(content, AXIS_CHOICES, axisChoice, new ModeSwitchAction(state, this, label, renderer, 0));

        Slider slider = new Slider(context);
        slider.setContentDescription("Положение разреза");
        slider.setValueFrom(0f);
        slider.setValueTo(100f);
        slider.setStepSize(1f);
        slider.setValue(Math.max(0f, Math.min(100f, Math.round(section.fraction * 100f))));
        slider.addOnChangeListener((view, value, fromUser) -> {
            if (fromUser) {
                // Mask 125 keeps every field but fraction.
                state.element = PreviewSection.copy((PreviewSection) state.element, 0, value / 100f, false, false, null, 0f, 0f, 125);
                update$default(state, this, label, renderer);
            }
        });
        content.addView(slider, new LinearLayout.LayoutParams(dp(260), dp(48)));

        addChoiceRow(content, new String[]{"Вся модель", "Выбранные"}, section.selectedOnly ? 1 : 0, new ModeSwitchAction(state, this, label, renderer, 1));
        addChoiceRow(content, new String[]{"Развернуть", "Снять разрез"}, -1, new ModeSwitchAction(state, this, label, renderer, 2));

        PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setElevation(dp(8));
        window.setOnDismissListener(new PopupDismissListener(this));
        this.popup = window;
        window.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dp(64));
    }

    /**
     * A row of buttons; a click checks the clicked one (when the row has a selection) and passes
     * its index to action.
     */
    private void addChoiceRow(LinearLayout parent, String[] labels, int selected, final Function1 action) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        final MaterialButton[] buttons = new MaterialButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            MaterialButton button = new MaterialButton(parent.getContext(), null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            button.setText(labels[i]);
            button.setAllCaps(false);
            button.setCheckable(selected >= 0);
            button.setChecked(i == selected);
            final int index = i;
            button.setOnClickListener(v -> {
                if (selected >= 0) {
                    for (int j = 0; j < buttons.length; j++) {
                        buttons[j].setChecked(j == index);
                    }
                }
                action.invoke(index);
            });
            buttons[i] = button;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMarginEnd(i < labels.length - 1 ? dp(4) : 0);
            row.addView(button, params);
        }
        parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(value * anchor.getResources().getDisplayMetrics().density);
    }
}
