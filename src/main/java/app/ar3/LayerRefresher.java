/*
 * Holds eighteen values captured when a layer panel is set up and, when invoked, passes them all
 * unchanged to LayerPanel.dismissPanel, then returns Unit. The Ref wrappers are shared cells. A
 * boolean or object that the building code changes after construction is therefore seen by
 * dismissPanel at call time, not frozen at capture.
 */
package app.ar3;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.bim_inspector.ui.LayerListView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class LayerRefresher implements Function0 {
	public final ModelRenderer renderer;
	/**
	 * An object cell, not a plain counter; its content is read only when dismissPanel runs.
	 */
	public final Ref.ObjectRef refreshCount;
	public final Handler handler;
	public final DelayedAdapterUpdate layerCache;
	public final LayerPanel listener;
	public final FrameLayout container;
	public final LayoutWidthListener widthListener;
	public final View labelView;
	public final Ref.BooleanRef keepChanges;
	public final Function0 valueProvider;
	public final LinearLayoutManager layoutManager;
	public final Ref.ObjectRef state;
	public final LayerListView listView;
	public final String modelId;
	public final Ref.BooleanRef active;
	/**
	 * Passed on as a Set, while selectedIds below is a HashSet. In the constructor and in the
	 * call, selectedIds comes before visibleIds.
	 */
	public final Set visibleIds;
	public final HashSet selectedIds;
	public final Map counts;

	/**
	 * Parameter order follows the order dismissPanel expects, starting with active, not the order
	 * in which the fields are declared.
	 */
	public LayerRefresher(Ref.BooleanRef active, Ref.ObjectRef refreshCount,
						  Handler handler, DelayedAdapterUpdate layerCache,
						  LayerPanel listener, FrameLayout container,
						  LayoutWidthListener widthListener, View labelView,
						  Ref.BooleanRef keepChanges, Function0 valueProvider,
						  LinearLayoutManager layoutManager, Ref.ObjectRef state,
						  LayerListView listView, String modelId,
						  ModelRenderer renderer, HashSet selectedIds,
						  Set visibleIds, Map counts) {
		this.active = active;
		this.refreshCount = refreshCount;
		this.handler = handler;
		this.layerCache = layerCache;
		this.listener = listener;
		this.container = container;
		this.widthListener = widthListener;
		this.labelView = labelView;
		this.keepChanges = keepChanges;
		this.valueProvider = valueProvider;
		this.layoutManager = layoutManager;
		this.state = state;
		this.listView = listView;
		this.modelId = modelId;
		this.renderer = renderer;
		this.selectedIds = selectedIds;
		this.visibleIds = visibleIds;
		this.counts = counts;
	}

	@Override
	public final Object invoke() {
		// The arguments must follow dismissPanel's parameter order. Several share a type (two
		// Ref.BooleanRef, two Ref.ObjectRef, two sets), so a swap would still compile.
		LayerPanel.dismissPanel(this.active, this.refreshCount,
				this.handler, this.layerCache, this.listener, this.container,
				this.widthListener, this.labelView, this.keepChanges,
				this.valueProvider, this.layoutManager, this.state,
				this.listView, this.modelId, this.renderer,
				this.selectedIds, this.visibleIds, this.counts);
		// Function0 must return a value, so Unit stands for no result.
		return Unit.INSTANCE;
	}
}
