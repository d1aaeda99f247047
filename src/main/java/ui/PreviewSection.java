package ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.example.bim_inspector.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

import app.ar3.ModelRenderer;
import app.dispatch.SwitchTask;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;

/**
 * The section cut of the main preview: the "Срез" button opens a popup with the cut axis, the cut
 * position (0 turns the cut off), the kept side and "selected elements only". Every change is
 * applied to the renderer on the GL thread.
 */
public final class PreviewSection {
    public final AppCompatActivity activity;
    /** Gives the preview's GLSurfaceView. */
    public final Function0 viewProvider;
    /** Gives the preview's ModelRenderer, or null. */
    public final Function0 factory;
    public final ImageButton toggleButton;
    private app.ar3.PreviewSection section = new app.ar3.PreviewSection();
    private PopupWindow popup;

    public PreviewSection(AppCompatActivity activity, Function0 viewProvider, Function0 factory) {
        this.activity = activity;
        this.viewProvider = viewProvider;
        this.factory = factory;
        this.toggleButton = activity.findViewById(R.id.preview_section);
        this.toggleButton.setOnClickListener(v -> toggle());
    }

    /** Closes the popup and shows the renderer's section state on the button. */
    public final void reset() {
        PopupWindow window = popup;
        popup = null;
        if (window != null) {
            window.dismiss();
        }
        ModelRenderer renderer = (ModelRenderer) factory.invoke();
        updateToggle(renderer != null && renderer.sectionState.hasValidRange());
    }

    private void toggle() {
        if (popup != null) {
            reset();
            return;
        }
        ModelRenderer renderer = (ModelRenderer) factory.invoke();
        if (renderer == null) {
            return;
        }
        section = renderer.sectionState;
        show();
    }

    private void show() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(12), dp(16), dp(12));

        TextView title = new TextView(activity);
        title.setTextSize(14.0f);
        title.setTextColor(0xFF202329);
        title.setTypeface(ResourcesCompat.getFont(activity, R.font.inter_semibold));
        content.addView(title);

        // Axis 1 is the height of the (Y-up) model.
        LinearLayout axes = new LinearLayout(activity);
        MaterialButton[] axisButtons = {button("Высота"), button("X"), button("Z")};
        int[] axisOf = {1, 0, 2};
        for (MaterialButton b : axisButtons) {
            axes.addView(b, new LinearLayout.LayoutParams(0, -2, 1.0f));
        }
        content.addView(axes);

        Slider slider = new Slider(activity);
        slider.setContentDescription("Положение среза");
        slider.setValueFrom(0.0f);
        slider.setValueTo(100.0f);
        slider.setStepSize(1.0f);
        slider.setValue(Math.max(0, Math.min(100, MathKt.roundToInt(section.fraction * 100))));
        content.addView(slider, new LinearLayout.LayoutParams(dp(248), dp(48)));

        LinearLayout options = new LinearLayout(activity);
        MaterialButton reverse = button("Перевернуть");
        MaterialButton selectedOnly = button("Только выбранные");
        options.addView(reverse, new LinearLayout.LayoutParams(0, -2, 1.0f));
        options.addView(selectedOnly, new LinearLayout.LayoutParams(0, -2, 1.0f));
        content.addView(options);

        Runnable refresh = () -> {
            app.ar3.PreviewSection s = section;
            title.setText(s.hasValidRange() ? "Срез · " + MathKt.roundToInt(s.fraction * 100) + " %" : "Срез · выкл.");
            for (int i = 0; i < axisButtons.length; i++) {
                style(axisButtons[i], s.axis == axisOf[i]);
            }
            style(reverse, s.reverse);
            style(selectedOnly, s.selectedOnly);
        };
        for (int i = 0; i < axisButtons.length; i++) {
            int axis = axisOf[i];
            axisButtons[i].setOnClickListener(v -> {
                apply(app.ar3.PreviewSection.copy(section, axis, 0f, false, false, null, 0f, 0f, 0x7E));
                refresh.run();
            });
        }
        slider.addOnChangeListener((s, value, fromUser) -> {
            if (fromUser) {
                apply(app.ar3.PreviewSection.copy(section, 0, value / 100.0f, false, false, null, 0f, 0f, 0x7D));
                refresh.run();
            }
        });
        reverse.setOnClickListener(v -> {
            apply(app.ar3.PreviewSection.copy(section, 0, 0f, !section.reverse, false, null, 0f, 0f, 0x7B));
            refresh.run();
        });
        selectedOnly.setOnClickListener(v -> {
            apply(app.ar3.PreviewSection.copy(section, 0, 0f, false, !section.selectedOnly, null, 0f, 0f, 0x77));
            refresh.run();
        });
        refresh.run();

        PopupWindow window = new PopupWindow(content, -2, -2, true);
        Drawable background = ContextCompat.getDrawable(activity, R.drawable.preview_tools_bg);
        window.setBackgroundDrawable(background);
        window.setElevation(dp(6));
        window.setOnDismissListener(() -> {
            if (popup == window) {
                popup = null;
            }
        });
        popup = window;
        window.showAsDropDown(toggleButton);
    }

    /** Sends the section to the renderer on the GL thread (SwitchTask's default kind). */
    private void apply(app.ar3.PreviewSection next) {
        // The renderer fills in the elements of a selection-only cut from its current selection.
        next = app.ar3.PreviewSection.copy(next, 0, 0f, false, false, null, 0f, 0f, 0x6F);
        section = next;
        ModelRenderer renderer = (ModelRenderer) factory.invoke();
        if (renderer != null) {
            Ref.ObjectRef holder = new Ref.ObjectRef();
            holder.element = factory;
            ((GLSurfaceView) viewProvider.invoke()).queueEvent(new SwitchTask(holder, renderer, next, 9));
        }
        updateToggle(next.hasValidRange());
    }

    private void updateToggle(boolean on) {
        toggleButton.setSelected(on);
        toggleButton.setColorFilter(on ? -9619751 : -9997955);
    }

    private MaterialButton button(String text) {
        MaterialButton b = new MaterialButton(activity);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(12.0f);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(6), 0, dp(6), 0);
        b.setCornerRadius(dp(8));
        return b;
    }

    private static void style(MaterialButton b, boolean selected) {
        b.setSelected(selected);
        b.setBackgroundTintList(ColorStateList.valueOf(selected ? -9619751 : -218564101));
        b.setTextColor(selected ? -1 : -14671063);
    }

    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }
}
