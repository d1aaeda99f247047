/*
 * Refreshes the layer list once the current model's spatial index has been built. The task is
 * posted to a Handler and reposts itself every 500 ms until the index is done. It then loads the
 * index hierarchy into the adapter, rebuilds the rows, updates the count text, restores the scroll
 * anchor and resizes the sheet. It stops without rescheduling if the gate flag is false, the
 * activity is destroyed, or the panel now holds a different model. The Ref objects are shared with
 * the panel that built the task, so changes made there are seen here.
 */
package app.ar3;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.bim_inspector.ui.LayerListView;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class DelayedAdapterUpdate implements Runnable {
    public DelayedAdapterUpdate(Ref.BooleanRef booleanRef, LayerPanel layerPanel, ModelRenderer modelRenderer, Ref.ObjectRef modelState, Ref.ObjectRef modelState2, FrameLayout frameLayout, LayerListView layerListView, Handler handler, LinearLayoutManager linearLayoutManager, Ref.ObjectRef modelState3, Ref.ObjectRef modelState4, TextView textView, View view) {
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
        // Clearing this shared flag cancels the polling: the task returns without posting itself
        // again.
        if (this.gate.element) {
            LayerPanel layerPanel = this.host;
            if (!layerPanel.activity.isDestroyed()) {
                objCurrent = layerPanel.modelHolder.invoke();
                ModelRenderer modelRenderer = this.holder;
                // This is a reference comparison. If another model was loaded after the task was
                // posted, the task is stale and ends.
                if (objCurrent == modelRenderer) {
                    ElementSpatialIndex elementSpatialIndex = modelRenderer.spatialIndex;
                    // Index not built yet: retry later.
                    if (elementSpatialIndex == null || !elementSpatialIndex.indexDone) {
                        // The same instance is reposted, so all captured refs and views carry over
                        // to the next attempt.
                        this.handler.postDelayed(this, 500L);
                        return;
                    }
                    Ref.ObjectRef modelState = this.adapterRef;
                    Ref.ObjectRef modelState2 = this.offsetRef;
                    Ref.ObjectRef modelState3 = this.listRef;
                    TextView textView = this.countText;
                    FrameLayout frameLayout = this.detailsContainer;
                    LayerListView layerListView = this.layerList;
                    // A saved anchor takes priority. Without one, the anchor is captured now,
                    // before the rows are replaced, so it still refers to the old rows.
                    PathPosition pathPosition = (PathPosition) this.positionCache.element;
                    if (pathPosition == null) {
                        pathPosition = LayerPanel.captureAnchor(this.layoutManager, modelState, layerListView);
                    }
                    Object adapterValue = modelState.element;
                    // The adapter ref must be filled by the panel before the index finishes;
                    // otherwise this throws.
                    if (adapterValue == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("adapter");
                        throw null;
                    }
                    LayerListAdapter layerListAdapter = (LayerListAdapter) adapterValue;
                    ElementSpatialIndex currentIndex = this.holder.spatialIndex;
                    List groups;
                    if (currentIndex != null) {
                        groups = currentIndex.hierarchy;
                    } else {
                        groups = null;
                    }
                    if (groups == null) {
                        // Falls back to an empty list when the index has no groups, so groups is
                        // never null from here on.
                        groups = CollectionsKt.emptyList();
                    }
                    layerListAdapter.groups = groups;
                    // Rows are derived from groups by the adapter's row builder, so both fields
                    // are set together to stay in step.
                    layerListAdapter.rows = layerListAdapter.rowBuilder.build(groups);
                    LayerPanel.updateCount(modelState, modelState2, modelState3, textView);
                    // Restoring after the rebuild lets the saved path be found in the new rows.
                    LayerPanel.restoreScroll(this.layoutManager, modelState, pathPosition);
                    // The anchor is cleared so that a later run captures a fresh one instead of
                    // reusing this one.
                    this.positionCache.element = null;
                    if (frameLayout != null) {
                        LayerPanel layerPanel3 = this.host;
                        View view2 = this.anchorView;
                        LayerListView layerListView2 = this.layerList;
                        // A height of 0 means the container has not been laid out yet, so the
                        // sheet height is left as it is.
                        if (frameLayout.getHeight() > 0) {
                            LayerPanel.updateSheetHeight(layerPanel3, view2, layerListView2, frameLayout.getHeight());
                        }
                    }
                    layerListView.requestLayout();
                }
            }
        }
    }

    public final Ref.BooleanRef gate;
    public final LayerPanel host;
    public final ModelRenderer holder;
    /**
     * Holds a PathPosition saved before the refresh, or null.
     */
    public final Ref.ObjectRef positionCache;
    public final Ref.ObjectRef adapterRef;
    public final FrameLayout detailsContainer;
    public final LayerListView layerList;
    public final Handler handler;
    public final LinearLayoutManager layoutManager;
    public final Ref.ObjectRef offsetRef;
    public final Ref.ObjectRef listRef;
    public final TextView countText;
    public final View anchorView;
}
