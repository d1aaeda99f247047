package app.ar3;

import android.widget.TextView;
import java.util.Set;

public final class SelectionUpdater implements d6.l_2 {
    public final e6.s_2 selectionRef;
    public final e6.s_2 rowsRef;
    public final LayerPanel state;
    public final ModelRenderer renderer;
    public final String key;
    public final e6.s_2 actionRef;
    public final TextView summary;

    public SelectionUpdater(e6.s_2 modelState, e6.s_2 modelState2, LayerPanel layerPanel, ModelRenderer modelRenderer, String str, e6.s_2 modelState3, TextView textView) {
        this.selectionRef = modelState;
        this.rowsRef = modelState2;
        this.state = layerPanel;
        this.renderer = modelRenderer;
        this.key = str;
        this.actionRef = modelState3;
        this.summary = textView;
    }

    @Override
    public final Object j(Object obj) {
        Set mergeSets;
        ElementLayerRow elementLayerRow = (ElementLayerRow) obj;
        e6.j.e(elementLayerRow, "row");
        e6.s_2 modelState = this.selectionRef;
        Set set = elementLayerRow.subtree;
        // Picking the row whose subtree already equals the selection clears it, so the selection
        // toggles. Any other row replaces the selection with a value built from its subtree.
        modelState.c = e6.j.a(modelState.c, set) ? null : q5.j.X0(set);
        Set set2 = (Set) modelState.c;
        e6.s_2 modelState2 = this.rowsRef;
        // With a selection, the current rows and the subtree are combined. After a clear, the
        // current rows are passed on as they are.
        if (set2 != null) {
            mergeSets = q5.z_2.b0((Set) modelState2.c, set);
        } else {
            mergeSets = (Set) modelState2.c;
        }
        LayerPanel.applySelection(modelState2, modelState, this.state, this.renderer, this.key, this.actionRef, this.summary, mergeSets);
        return p5.h_2.a;
    }
}
