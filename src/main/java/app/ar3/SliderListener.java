package app.ar3;

import android.widget.TextView;
import app.state.StateHelper;
import java.util.Set;

/**
 * The first constructor sets kind 0 (visibility via the toolbar). The second sets kind 1 (display
 * settings via the ref).
 */
public final class SliderListener implements w3.a_2 {
    public final int kind;
    public final TextView label;
    public final ModelRenderer renderer;
    public final Object state;
    public final Object extra;

    public SliderListener(TextView textView, PreviewToolbar previewToolbar, ModelRenderer modelRenderer, Set set) {
        this.kind = 0;
        this.label = textView;
        this.state = previewToolbar;
        this.renderer = modelRenderer;
        this.extra = set;
    }

    @Override
    public final void a(w3.d_2 slider, float f, boolean z) {
        ModelRenderer modelRenderer = this.renderer;
        Object obj = this.state;
        TextView textView = this.label;
        switch (this.kind) {
            case 0:
                PreviewToolbar previewToolbar = (PreviewToolbar) obj;
                Set set = (Set) this.extra;
                // Acts only when the flag is true. Otherwise both the label and the renderer are
                // left untouched.
                if (z) {
                    textView.setText("Видимость · " + c2.a0_2.V(f) + " %");
                    // The renderer change is queued through queueEvent rather than applied on this
                    // thread.
                    previewToolbar.glSurfaceView.queueEvent(new VisibilityUpdateTask(previewToolbar, modelRenderer, set, f));
                }
                break;
            default:
                e6.s_2 settingsRef = (e6.s_2) obj;
                StateHelper stateHelper = (StateHelper) this.extra;
                if (z) {
                    // The slider value is in percent and the setting stores a fraction, so 40
                    // becomes 0.4.
                    settingsRef.c = DisplaySettings.copy$default((DisplaySettings) settingsRef.c, 0, f / 100.0f, false, false, null, 0.0f, 0.0f, 125);
                    StateHelper.applySettings(settingsRef, stateHelper, textView, modelRenderer);
                }
                break;
        }
    }

    public SliderListener(e6.s_2 modelState, StateHelper stateHelper, TextView textView, ModelRenderer modelRenderer) {
        this.kind = 1;
        this.state = modelState;
        this.extra = stateHelper;
        this.label = textView;
        this.renderer = modelRenderer;
    }
}
