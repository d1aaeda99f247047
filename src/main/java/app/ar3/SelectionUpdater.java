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
    public final Ref.ObjectRef isolatedRef;
    public final Ref.ObjectRef hiddenRef;
    public final LayerPanel state;
    public final ModelRenderer renderer;
    public final String key;
    public final Ref.ObjectRef actionRef;
    public final TextView summary;

    public SelectionUpdater(Ref.ObjectRef modelState, Ref.ObjectRef modelState2, LayerPanel layerPanel, ModelRenderer modelRenderer, String str, Ref.ObjectRef modelState3, TextView textView) {
        this.isolatedRef = modelState;
        this.hiddenRef = modelState2;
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
        Ref.ObjectRef modelState = this.isolatedRef;
        Set set = elementLayerRow.subtree;
        // Picking the row whose subtree is already the isolated set clears the isolation, so it
        // toggles. Any other row isolates a set built from its subtree.
        modelState.element = Intrinsics.areEqual(modelState.element, set) ? null : CollectionsKt.toSet(set);
        Set set2 = (Set) modelState.element;
        Ref.ObjectRef modelState2 = this.hiddenRef;
        // An isolated subtree leaves the hidden set, so it shows. After a clear, the hidden set is
        // passed on as it is.
        if (set2 != null) {
            mergeSets = SetsKt.minus((Set) modelState2.element, (Iterable) set);
        } else {
            mergeSets = (Set) modelState2.element;
        }
        LayerPanel.applySelection(modelState2, modelState, this.state, this.renderer, this.key, this.actionRef, this.summary, mergeSets);
        return Unit.INSTANCE;
    }
}
