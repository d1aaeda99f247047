/*
 * Receives a Boolean, stores it in the shared keepChanges ref, and then closes the panel. It uses
 * ArPanel.dismiss() when an ArPanel was supplied and otherwise passes the captured values to
 * LayerPanel.dismissPanel. The Ref holders are shared objects, so writing keepChanges.element is
 * visible to every holder of the same ref, including dismissPanel, which receives it.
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
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ToggleHandler implements Function1 {
    public final Ref.BooleanRef keepChanges;
    public final ArPanel callback;
    public final Ref.BooleanRef active;
    public final Ref.ObjectRef state;
    public final Handler handler;
    public final DelayedAdapterUpdate overlay;
    public final LayerPanel mode;
    public final FrameLayout container;
    public final LayoutWidthListener activity;
    public final View view;
    public final Function0 callbackFn;
    public final LinearLayoutManager layoutManager;
    public final Ref.ObjectRef stateRef;
    public final LayerListView layerList;
    public final String label;
    public final ModelRenderer session;
    public final HashSet set;
    public final Set tags;
    public final Map extras;

    /**
     * Captures every value dismissPanel needs, so the fallback path can run without an ArPanel.
     */
    public ToggleHandler(Ref.BooleanRef keepChanges, ArPanel arPanel, Ref.BooleanRef active, Ref.ObjectRef modelState, Handler handler, DelayedAdapterUpdate dismissTask, LayerPanel layerListAdapter, FrameLayout frameLayout, LayoutWidthListener layoutWidthListener, View view, Function0 valueProvider, LinearLayoutManager linearLayoutManager, Ref.ObjectRef modelState2, LayerListView layerListView, String str, ModelRenderer modelRenderer, HashSet hashSet, Set set, Map map) {
        this.keepChanges = keepChanges;
        this.callback = arPanel;
        this.active = active;
        this.state = modelState;
        this.handler = handler;
        this.overlay = dismissTask;
        this.mode = layerListAdapter;
        this.container = frameLayout;
        this.activity = layoutWidthListener;
        this.view = view;
        this.callbackFn = valueProvider;
        this.layoutManager = linearLayoutManager;
        this.stateRef = modelState2;
        this.layerList = layerListView;
        this.label = str;
        this.session = modelRenderer;
        this.set = hashSet;
        this.tags = set;
        this.extras = map;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a Boolean; any other type fails the cast, and null fails on
        // unboxing.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        // Written before either dismiss path runs, so code sharing this ref already sees the new
        // value.
        this.keepChanges.element = booleanValue;
        ArPanel arPanel = this.callback;
        // ArPanel takes precedence; the other stored fields are used only when it is null.
        if (arPanel != null) {
            arPanel.dismiss();
        } else {
            // The argument order differs from the constructor: keepChanges goes ninth, after view,
            // and the ArPanel is not passed.
            LayerPanel.dismissPanel(this.active, this.state, this.handler, this.overlay, this.mode, this.container, this.activity, this.view, this.keepChanges, this.callbackFn, this.layoutManager, this.stateRef, this.layerList, this.label, this.session, this.set, this.tags, this.extras);
        }
        return Unit.INSTANCE;
    }
}
