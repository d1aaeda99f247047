package app.ar3;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.bim_inspector.ui.LayerListView;

import java.util.List;

/**
 * Rebuilds the layer list once the spatial index is ready, keeping the scroll position across the
 * swap.
 */
public final class DelayedAdapterUpdate implements Runnable {
    public DelayedAdapterUpdate(e6.o_2 booleanRef, LayerPanel layerPanel, ModelRenderer modelRenderer, e6.s_2 modelState, e6.s_2 modelState2, FrameLayout frameLayout, LayerListView layerListView, Handler handler, LinearLayoutManager linearLayoutManager, e6.s_2 modelState3, e6.s_2 modelState4, TextView textView, View view) {
        this.gate = booleanRef;
        this.host = layerPanel;
        this.holder = modelRenderer;
        this.positionCache = modelState;
        this.adapterRef = modelState2;
        this.detailsContainer = frameLayout;
        this.layerList = layerListView;
        this.handler = handler;
        this.layoutManager = linearLayoutManager;
        this.offsetRef = modelState3;
        this.listRef = modelState4;
        this.countText = textView;
        this.anchorView = view;
    }

    @Override
    public void run() {
        Object objCurrent;
        // Does nothing, and does not repost, when the gate is off, the activity is destroyed or
        // another model has become current; this ends the polling.
        if (this.gate.b) {
            LayerPanel layerPanel = this.host;
            if (!layerPanel.activity.isDestroyed()) {
                objCurrent = layerPanel.modelHolder.current();
                ModelRenderer modelRenderer = this.holder;
                if (objCurrent == modelRenderer) {
                    ElementSpatialIndex elementSpatialIndex = modelRenderer.spatialIndex;
                    // Index not built yet: retry later.
                    if (elementSpatialIndex == null || !elementSpatialIndex.indexDone) {
                        // Polls every 500 ms; the runnable reposts itself until indexDone is set
                        // or one of the checks above stops it.
                        this.handler.postDelayed(this, 500L);
                        return;
                    }
                    e6.s_2 modelState = this.adapterRef;
                    e6.s_2 modelState2 = this.offsetRef;
                    e6.s_2 modelState3 = this.listRef;
                    TextView textView = this.countText;
                    FrameLayout frameLayout = this.detailsContainer;
                    LayerListView layerListView = this.layerList;
                    // A position saved earlier takes priority; otherwise the anchor is captured
                    // now, before the rows change underneath it.
                    PathPosition pathPosition = (PathPosition) this.positionCache.c;
                    if (pathPosition == null) {
                        pathPosition = LayerPanel.captureAnchor(this.layoutManager, modelState, layerListView);
                    }
                    Object adapterValue = modelState.c;
                    // A missing adapter stops the run here rather than rebuilding a list that
                    // cannot be shown.
                    if (adapterValue == null) {
                        e6.j.h("adapter");
                        throw null;
                    }
                    LayerListAdapter layerListAdapter = (LayerListAdapter) adapterValue;
                    ElementSpatialIndex currentIndex = this.holder.spatialIndex;
                    List groups;
                    if (currentIndex != null) {
                        groups = currentIndex.groups;
                    } else {
                        groups = null;
                    }
                    if (groups == null) {
                        // Falls back to q5.r_2.b when the index has no groups, so groups is never
                        // null from here on.
                        groups = q5.r_2.b;
                    }
                    layerListAdapter.groups = groups;
                    // Rows must be rebuilt from the same groups just assigned, or the adapter
                    // would show stale rows.
                    layerListAdapter.rows = layerListAdapter.rowBuilder.build(groups);
                    LayerPanel.updateCount(modelState, modelState2, modelState3, textView);
                    // Scroll is restored only after rows and count are updated, so the saved path
                    // resolves against the new rows.
                    LayerPanel.restoreScroll(this.layoutManager, modelState, pathPosition);
                    // Cleared so a later update captures a fresh anchor.
                    this.positionCache.c = null;
                    if (frameLayout != null) {
                        LayerPanel layerPanel3 = this.host;
                        View view2 = this.anchorView;
                        LayerListView layerListView2 = this.layerList;
                        // Height is zero until the container has been laid out; resizing the sheet
                        // then would collapse it.
                        if (frameLayout.getHeight() > 0) {
                            LayerPanel.updateSheetHeight(layerPanel3, view2, layerListView2, frameLayout.getHeight());
                        }
                    }
                    layerListView.requestLayout();
                }
            }
        }
    }

    public final e6.o_2 gate;
    public final LayerPanel host;
    public final ModelRenderer holder;
    public final e6.s_2 positionCache;
    public final e6.s_2 adapterRef;
    public final FrameLayout detailsContainer;
    public final LayerListView layerList;
    public final Handler handler;
    public final LinearLayoutManager layoutManager;
    public final e6.s_2 offsetRef;
    public final e6.s_2 listRef;
    public final TextView countText;
    public final View anchorView;
}
