/*
 * Layout listener that sizes the sidebar to the container width capped at 640 density-independent
 * pixels, then has LayerPanel recompute the sheet height from the container's current height.
 */
package app.ar3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.bim_inspector.ui.LayerListView;

public final class LayoutWidthListener implements View.OnLayoutChangeListener {
    public final FrameLayout container;
    public final LayerPanel owner;
    public final View sidebar;
    public final View panel;
    public final LayerListView layerList;

    public LayoutWidthListener(FrameLayout container, LayerPanel owner, View sidebar, View panel, LayerListView layerList) {
        this.container = container;
        this.owner = owner;
        this.sidebar = sidebar;
        this.panel = panel;
        this.layerList = layerList;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        FrameLayout frameLayout = this.container;
        // With no container, nothing is sized.
        if (frameLayout != null) {
            // Example: density 2.0 caps the width at 1280 px, so a 1500 px container gives 1280
            // and a 900 px one gives 900.
            int width = Math.min(frameLayout.getWidth(), (int) (640 * this.owner.activity.getResources().getDisplayMetrics().density));
            View sidebar = this.sidebar;
            // Layout params are reassigned only on change, since setLayoutParams requests another
            // layout that would run this listener again.
            if (sidebar.getLayoutParams().width != width) {
                ViewGroup.LayoutParams layoutParams = sidebar.getLayoutParams();
                layoutParams.width = width;
                sidebar.setLayoutParams(layoutParams);
            }
            LayerPanel.updateSheetHeight(this.owner, this.panel, this.layerList, frameLayout.getHeight());
        }
    }
}
