/*
 * Click listener whose behavior is picked by kind, with its five Object slots cast to different
 * types in each branch. Kind 0 hands a state update for the layer panel and renderer to the
 * panel's runTask, hides the header, and when a container is present resizes the sheet from the
 * container height. Any other kind stores the supplier's new value and a string into shared Ref
 * holders, then runs the refresh function held in the third holder.
 */
package app.ar3;

import android.view.View;
import android.widget.FrameLayout;

import com.example.bim_inspector.ui.LayerListView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ActionClickListener3 implements View.OnClickListener {
    /**
     * Selects the branch in onClick; only 0 has its own case, and every other value takes the
     * default branch.
     */
    public final int kind;
    public final Object owner;
    public final Object view;
    public final Object panel;
    public final Object model;
    public final Object target;

    public ActionClickListener3(Object owner, Object view, Object panel, Object model, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
        this.panel = panel;
        this.model = model;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LayerPanel layerPanel = (LayerPanel) this.owner;
                View header = (View) this.view;
                View container = (FrameLayout) this.panel;
                ModelRenderer renderer = (ModelRenderer) this.model;
                LayerListView listView = (LayerListView) this.target;
                // The state update is handed to runTask before the header is set to GONE (8).
                layerPanel.runTask.invoke(new StateUpdater(layerPanel, renderer));
                header.setVisibility(8);
                // With no container there is no height to size the sheet from, so only the task
                // and the header change.
                if (container != null) {
                    LayerPanel.updateSheetHeight(layerPanel, header, listView, container.getHeight());
                    // Requests a layout so the list picks up the height that updateSheetHeight set.
                    listView.requestLayout();
                    return;
                }
                return;
            default:
                Ref.ObjectRef sectionEnabledState = (Ref.ObjectRef) this.owner;
                Function0 supplier = (Function0) this.view;

                Ref.ObjectRef stateB = (Ref.ObjectRef) this.panel;
                String stateC = (String) this.model;
                Ref.ObjectRef tempRefresher = (Ref.ObjectRef) this.target;

                // Both holders are written before refresh runs, so the refresh sees the new
                // values.
                sectionEnabledState.element = supplier.invoke();
                stateB.element = stateC;
                Object obj = tempRefresher.element;
                // The refresh holder is filled after construction; a click before it is set throws
                // the uninitialized-property exception named refresh.
                if (obj == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("refresh");
                    throw null;
                }
                ((Function0) obj).invoke();
                return;
        }
    }
}
