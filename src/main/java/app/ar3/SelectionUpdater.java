package app.ar3;

import android.widget.TextView;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SelectionUpdater implements Function1 {
    public final Ref.ObjectRef selectionRef;
    public final Ref.ObjectRef rowsRef;
    public final LayerPanel state;
    public final ModelRenderer renderer;
    public final String key;
    public final Ref.ObjectRef actionRef;
    public final TextView summary;

    public SelectionUpdater(Ref.ObjectRef modelState, Ref.ObjectRef modelState2, LayerPanel layerPanel, ModelRenderer modelRenderer, String str, Ref.ObjectRef modelState3, TextView textView) {
        this.selectionRef = modelState;
        this.rowsRef = modelState2;
        this.state = layerPanel;
        this.renderer = modelRenderer;
        this.key = str;
        this.actionRef = modelState3;
        this.summary = textView;
    }

    @Override
    public final Object invoke(Object obj) {
        Set mergeSets;
        ElementLayerRow elementLayerRow = (ElementLayerRow) obj;
        Intrinsics.checkNotNullParameter(elementLayerRow, "row");
        Ref.ObjectRef modelState = this.selectionRef;
        Set set = elementLayerRow.subtree;
        // Picking the row whose subtree already equals the selection clears it, so the selection
        // toggles. Any other row replaces the selection with a value built from its subtree.
        modelState.element = Intrinsics.areEqual(modelState.element, set) ? null : CollectionsKt.toSet(set);
        Set set2 = (Set) modelState.element;
        Ref.ObjectRef modelState2 = this.rowsRef;
        // With a selection, the current rows and the subtree are combined. After a clear, the
        // current rows are passed on as they are.
        if (set2 != null) {
            mergeSets = SetsKt.minus((Set) modelState2.element, (Iterable) set);
        } else {
            mergeSets = (Set) modelState2.element;
        }
        LayerPanel.applySelection(modelState2, modelState, this.state, this.renderer, this.key, this.actionRef, this.summary, mergeSets);
        return Unit.INSTANCE;
    }
}
