/*
 * Material slider listener whose behaviour is fixed by which constructor was used. Kind 0 shows a
 * visibility percentage and queues a VisibilityUpdater on the preview surface. Kind 1 replaces the
 * shared PreviewSection with a copy holding the new fraction, then refreshes it through
 * PopupHolder. Both kinds ignore changes that did not come from the user.
 */
package app.ar3;

import android.widget.TextView;
import app.popup.PopupHolder;
import com.google.android.material.slider.Slider;
import java.util.Set;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;

public final class SliderListener implements Slider.OnChangeListener {
    public final int kind;
    public final TextView label;
    public final ModelRenderer renderer;
    public final Object state;
    public final Object extra;

    /**
     * Builds kind 0, the visibility mode.
     */
    public SliderListener(TextView textView, PreviewToolbar previewToolbar, ModelRenderer modelRenderer, Set set) {
        this.kind = 0;
        this.label = textView;
        this.state = previewToolbar;
        this.renderer = modelRenderer;
        this.extra = set;
    }

    @Override
    public final void onValueChange(Slider slider, float f, boolean z) {
        ModelRenderer modelRenderer = this.renderer;
        Object obj = this.state;
        TextView textView = this.label;
        switch (this.kind) {
            case 0:
                PreviewToolbar previewToolbar = (PreviewToolbar) obj;
                Set set = (Set) this.extra;
                // z is the fromUser flag, so values set from code update neither the label nor the
                // renderer.
                if (z) {
                    // The label shows the rounded percentage, so 42.6 is displayed as 43 %.
                    textView.setText("Видимость · " + MathKt.roundToInt(f) + " %");
                    // Only the work item is queued here. The renderer change itself runs wherever
                    // the surface executes its queued events.
                    previewToolbar.surface.queueEvent(new VisibilityUpdater(previewToolbar, modelRenderer, set, f));
                }
                break;
            default:
                Ref.ObjectRef settingsRef = (Ref.ObjectRef) obj;
                PopupHolder stateHelper = (PopupHolder) this.extra;
                if (z) {
                    // Converts the slider's percentage to a fraction, so 75 becomes 0.75. The new
                    // copy replaces the shared element before update$default reads it.
                    settingsRef.element = PreviewSection.copy((PreviewSection) settingsRef.element, 0, f / 100.0f, false, false, null, 0.0f, 0.0f, 125);
                    PopupHolder.update$default(settingsRef, stateHelper, textView, modelRenderer);
                }
                break;
        }
    }

    /**
     * Builds kind 1, the section-settings mode.
     */
    public SliderListener(Ref.ObjectRef modelState, PopupHolder stateHelper, TextView textView, ModelRenderer modelRenderer) {
        this.kind = 1;
        this.state = modelState;
        this.extra = stateHelper;
        this.label = textView;
        this.renderer = modelRenderer;
    }
}
