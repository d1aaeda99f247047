package app.ar3;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.func.ValueProvider;
import app.util2.ModelState;

import com.example.bim_inspector.ui.LayerListView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Bundles everything the layer-panel dismiss path needs, so a Boolean callback can close the panel
 * later without access to the enclosing scope.
 */
public final class ToggleHandler implements d6.l_2 {
    public final e6.o_2 enabledRef;
    public final ArPanel callback;
    public final e6.o_2 flagRef;
    public final ModelState state;
    public final Handler handler;
    public final DismissTask overlay;
    public final LayerListAdapter mode;
    public final FrameLayout container;
    public final LayoutWidthListener activity;
    public final View view;
    public final ValueProvider callbackFn;
    public final LinearLayoutManager layoutManager;
    public final ModelState stateRef;
    public final LayerListView layerList;
    public final String label;
    public final ModelRenderer session;
    public final HashSet set;
    public final Set tags;
    public final Map extras;

    public ToggleHandler(e6.o_2 booleanRef, ArPanel arPanel, e6.o_2 booleanRef2, ModelState modelState, Handler handler, DismissTask dismissTask, LayerListAdapter layerListAdapter, FrameLayout frameLayout, LayoutWidthListener layoutWidthListener, View view, ValueProvider valueProvider, LinearLayoutManager linearLayoutManager, ModelState modelState2, LayerListView layerListView, String str, ModelRenderer modelRenderer, HashSet hashSet, Set set, Map map) {
        this.enabledRef = booleanRef;
        this.callback = arPanel;
        this.flagRef = booleanRef2;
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
    public final Object j(Object obj) {
        // The argument must be a Boolean. A null throws NullPointerException on unboxing, and any
        // other type throws ClassCastException.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        // Stored before dismissing so that either dismiss path below already sees the new value.
        this.enabledRef.b = booleanValue;
        ArPanel arPanel = this.callback;
        // With no panel instance, the static dismissPanel is used instead, and it is handed every
        // captured value.
        if (arPanel != null) {
            arPanel.dismiss();
        } else {
            LayerListAdapter.dismissPanel(this.flagRef, this.state, this.handler, this.overlay, this.mode, this.container, this.activity, this.view, this.enabledRef, this.callbackFn, this.layoutManager, this.stateRef, this.layerList, this.label, this.session, this.set, this.tags, this.extras);
        }
        return p5.h_2.a;
    }
}
