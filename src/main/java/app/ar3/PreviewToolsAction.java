/*
 * Runs one of eight preview toolbar actions chosen by kind. Kinds 0 and 2 return a Boolean or the
 * surface, and the others return Unit, so callers must know which kind they hold. Most actions
 * first close the current overlay; renderer work is queued on the surface rather than run here,
 * and a missing renderer leaves only the overlay close. Kind 5 builds or removes an opacity panel
 * whose slider feeds a SliderListener, and kind 6 starts element grouping for the callout's ids.
 */
package app.ar3;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.example.bim_inspector.R;
import com.google.android.material.slider.Slider;

import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class PreviewToolsAction implements Function0 {
    public final int kind;
    public final PreviewToolbar owner;

    public PreviewToolsAction(PreviewToolbar previewToolbar, int i) {
        this.kind = i;
        this.owner = previewToolbar;
    }

    @Override
    public final Object invoke() {
        // One Unit instance serves as the result of every action kind that returns nothing.
        Unit unit = Unit.INSTANCE;
        PreviewToolbar previewToolbar = this.owner;
        switch (this.kind) {
            case 0:
                // isShown also checks that every ancestor is visible, so a hidden parent makes
                // this false.
                return Boolean.valueOf(previewToolbar.active && previewToolbar.surface.isShown());
            case 1:
                previewToolbar.updateButtons();
                return unit;
            case 2:
                return previewToolbar.surface;
            case 3:
                previewToolbar.removeOverlay();
                // With no renderer nothing is queued, but the overlay is still closed; kinds 3 and
                // 4 differ only in the number given to ViewUpdateRunnable.
                ModelRenderer modelRenderer = previewToolbar.renderer();
                if (modelRenderer != null) {
                    previewToolbar.surface.queueEvent(new ViewUpdateRunnable(previewToolbar, modelRenderer, 0));
                }
                return unit;
            case 4:
                previewToolbar.removeOverlay();
                ModelRenderer modelRenderer2 = previewToolbar.renderer();
                if (modelRenderer2 != null) {
                    previewToolbar.surface.queueEvent(new ViewUpdateRunnable(previewToolbar, modelRenderer2, 1));
                }
                return unit;
            case 5:
                // Toggles the opacity panel for the current selection.
                if (previewToolbar.toolbarOverlay != null) {
                    // A second press while the panel is open only closes it.
                    previewToolbar.removeOverlay();
                } else {
                    ModelRenderer modelRenderer3 = previewToolbar.renderer();
                    if (modelRenderer3 != null) {
                        // A null selection counts as empty.
                        Set set = modelRenderer3.selection != null ? modelRenderer3.selection : java.util.Collections.emptySet();
                        // With nothing selected, or with every visible element hidden, no panel
                        // opens and the press does nothing.
                        if (!set.isEmpty() && !modelRenderer3.allVisibleHidden()) {
                            TextView textView = new TextView(previewToolbar.activity);
                            textView.setTextSize(13.0f);
                            Context context = textView.getContext();
                            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                            Typeface typeface = ResourcesCompat.getFont(context, R.font.inter_semibold);
                            if (typeface == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            textView.setTypeface(typeface);
                            textView.setTextColor(-14671063);
                            // Shows the average opacity as a percent; e.g. 0.456 gives 46.
                            textView.setText("Видимость · " + MathKt.roundToInt(modelRenderer3.averageOpacity() * 100) + " %");
                            LinearLayout linearLayout = new LinearLayout(previewToolbar.activity);
                            linearLayout.setTag("preview_selection_opacity");
                            // 1 is LinearLayout.VERTICAL, so the label sits above the slider.
                            linearLayout.setOrientation(1);
                            linearLayout.setPadding(previewToolbar.dpToPx(16), previewToolbar.dpToPx(12), previewToolbar.dpToPx(16), previewToolbar.dpToPx(4));
                            linearLayout.setBackgroundResource(R.drawable.preview_tools_bg);
                            linearLayout.addView(textView);
                            Slider slider = new Slider(previewToolbar.activity);
                            slider.setContentDescription("Видимость выбранных элементов");
                            slider.setValueFrom(0.0f);
                            slider.setValueTo(100.0f);
                            slider.setStepSize(1.0f);
                            // Rounding keeps the start value on the 1.0 step and coerceIn keeps it
                            // inside 0..100, and Slider checks both.
                            slider.setValue(RangesKt.coerceIn(MathKt.roundToInt(modelRenderer3.averageOpacity() * 100), 0.0f, 100.0f));
                            slider.setTickVisible(false);
                            slider.addOnChangeListener(new SliderListener(textView, previewToolbar, modelRenderer3, set));
                            // -1 is MATCH_PARENT, and the slider gets a fixed 48dp height.
                            linearLayout.addView(slider, new LinearLayout.LayoutParams(-1, previewToolbar.dpToPx(48)));
                            // Storing the panel here makes the next kind 5 press take the remove
                            // branch.
                            previewToolbar.toolbarOverlay = linearLayout;
                            ViewGroup viewGroup = previewToolbar.container;
                            // Width is 280dp, capped at the container width minus 24dp. E.g. if
                            // dpToPx(1) is 3, a 1080px container gives min(840, 1008) = 840. -2 is
                            // WRAP_CONTENT and gravity 49 is TOP | CENTER_HORIZONTAL.
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Math.min(previewToolbar.dpToPx(280), previewToolbar.container.getWidth() - previewToolbar.dpToPx(24)), -2, 49);
                            layoutParams.topMargin = previewToolbar.dpToPx(64);
                            viewGroup.addView(linearLayout, layoutParams);
                        }
                    }
                }
                return unit;
            case 6:
                previewToolbar.removeOverlay();
                ArCalloutController arCalloutController = previewToolbar.panel;
                ModelRenderer modelRenderer4 = arCalloutController.calloutModel;
                if (modelRenderer4 != null) {
                    // toSet copies the callout ids, so later changes to that list don't alter this
                    // request; with no ids nothing is dispatched.
                    Set set2 = CollectionsKt.toSet(arCalloutController.calloutIds);
                    if (!set2.isEmpty()) {
                        // The generation is bumped before dispatch, and the new number travels
                        // with the task.
                        int i = arCalloutController.generation + 1;
                        arCalloutController.generation = i;
                        arCalloutController.onTap.invoke(new ElementGroupingTask(modelRenderer4, set2, arCalloutController, i));
                    }
                }
                return unit;
            default:
                previewToolbar.version++;
                previewToolbar.removeOverlay();
                previewToolbar.panel.reset();
                return unit;
        }
    }
}
