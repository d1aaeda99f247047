/*
 * Two-stage runnable that opens the layers panel for a renderer. The constructor taking the
 * renderer first makes a stage-0 task, which builds the renderer's spatial index when it has
 * elements but no index yet, then queues a stage-1 task on the UI thread; the constructor taking
 * the activity first makes that stage-1 task directly. Stage 1 does nothing if the activity is
 * finishing or destroyed or has switched renderers, closes the panel if it is already expanded,
 * and otherwise moves the panel view into the preview root, sizes it for the orientation and
 * slides it in.
 */
package app.viewer;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.example.bim_inspector.MainActivity;

import app.ar3.ElementSpatialIndex;
import app.ar3.LayerPanel;
import app.ar3.ModelRenderer;
import app.ar3.PreviewLayersController;

public final class PanelRevealTask
implements Runnable {
    /**
     * 0 from the first constructor, 1 from the second; only the argument order tells them apart.
     */
    public final int kind;
    public final ModelRenderer viewer;
    public final MainActivity activity;

    public PanelRevealTask(ModelRenderer viewer, MainActivity activity) {
        this.kind = 0;
        this.viewer = viewer;
        this.activity = activity;
    }

    public PanelRevealTask(MainActivity activity, ModelRenderer viewer) {
        this.kind = 1;
        this.activity = activity;
        this.viewer = viewer;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ModelRenderer viewer = this.viewer;
                MainActivity activity = this.activity;
                boolean staticFlag = MainActivity.initialized;
                // The index is built at most once per renderer and skipped for an empty model.
                if (viewer.spatialIndex == null && !viewer.elements.isEmpty()) {
                    viewer.spatialIndex = new ElementSpatialIndex(viewer.elements);
                }
                // Stage 1 is queued even when no index was built, so the panel still opens.
                activity.runOnUiThread(new PanelRevealTask(activity, viewer));
                return;
            }
            default: {
                MainActivity activity = this.activity;
                ModelRenderer viewer = this.viewer;
                boolean staticFlag = MainActivity.initialized;
                // The renderer check drops a reveal queued for a model that has since been
                // replaced.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.modelRenderer == viewer) {
                    PreviewLayersController controller = (PreviewLayersController) activity.engineLazy.getValue();
                    ImageButton toggleButton = controller.layersButton;
                    LayerPanel panel = controller.layers;
                    FrameLayout container = controller.root;
                    FrameLayout panelView = controller.layersHost;
                    if (controller.expanded) {
                        // setSheetEnabled(true) closes the sheet, keeping its changes.
                        panel.setSheetEnabled(true);
                    } else {
                        boolean landscape = controller.activity.getResources().getConfiguration().orientation == 2;
                        // Inner size excludes padding; a width of 1000 with 20 of padding on each
                        // side gives 960.
                        int width = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
                        int height = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();
                        controller.expanded = true;
                        controller.backCallback.setEnabled(true);
                        // A View can have only one parent, so it is removed from its usual host
                        // before addView, which would otherwise throw.
                        controller.hostParent.removeView(panelView);
                        FrameLayout.LayoutParams params;
                        // Side panel in landscape, bottom sheet in portrait
                        if (landscape) {
                            // Width is the smaller of dp(420) and 42% of the inner width: 960 ×
                            // 0.42 gives 403 px, kept unless dp(420) is smaller.
                            params = new FrameLayout.LayoutParams(Math.min(controller.dp(420), (int) (width * 0.42F)), height,
                                    8388661);
                            params.rightMargin = controller.dp(48);
                        } else {
                            // Full width and 52% of the inner height; an inner height of 1800
                            // gives 936 px.
                            params = new FrameLayout.LayoutParams(-1, (int) (height * 0.52F), 80);
                        }
                        container.addView(panelView, params);
                        panelView.setVisibility(0);
                        panelView.setElevation(controller.dp(4));
                        toggleButton.setSelected(true);
                        toggleButton.setColorFilter(-9619751);
                        SheetDragListener onAttached = new SheetDragListener(10, controller);
                        // When show fails, onAttachFailed runs and no slide-in is started.
                        if (!panel.show(panelView, onAttached)) {
                            controller.onAttachFailed();
                        } else if (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()) {
                            // The panel starts shifted by its own width toward the right in
                            // landscape, or by its own height downward in portrait, and returns to
                            // zero over 180 ms.
                            if (landscape) {
                                panelView.setTranslationX(params.width);
                            } else {
                                panelView.setTranslationY(params.height);
                            }
                            panelView.animate().translationX(0.0F).translationY(0.0F).setDuration(180L)
                                    .setInterpolator(new DecelerateInterpolator()).start();
                        }
                    }
                }
                return;
            }
        }
    }
}
