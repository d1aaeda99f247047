/*
 * Runnable with three modes chosen by mode: 0 applies a display mode held in token to the current
 * renderer, 1 hides the loading overlay, and any other value shows the preview_loading view, these
 * two only while the activity is not destroyed and previewGeneration still equals token.
 */
package app.viewer;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;

import app.ar3.ModelRenderer;

public final class UiUpdateTask
implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int token;

    public UiUpdateTask(MainActivity activity, int token, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ModelRenderer renderer = this.activity.modelRenderer;
                int displayMode = this.token;
                // With no renderer yet the display mode is discarded, not kept for later.
                if (renderer != null) {
                    // Display mode 1 enables textures and 2 the white highlight model; any other
                    // value clears both.
                    renderer.texturesEnabled = displayMode == 1;
                }
                if (renderer != null) {
                    renderer.highlightMode = displayMode == 2;
                    // The change only shows once the caps are marked for rebuild and a redraw is
                    // requested.
                    renderer.needsRebuild = true;
                    renderer.redrawRequested = true;
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                // A task whose generation no longer matches leaves the overlay as it is.
                if (!activity.isDestroyed() && activity.previewGeneration == this.token) {
                    activity.hideLoading();
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                if (!activity.isDestroyed() && activity.previewGeneration == this.token) {
                    // setVisibility(0) is View.VISIBLE.
                    activity.findViewById(R.id.preview_loading).setVisibility(0);
                }
                return;
            }
        }
    }
}
