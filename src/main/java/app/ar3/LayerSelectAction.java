/*
 * Row toggle callback for a layer list. It takes a layer row and an on/off flag, adds the row's
 * elements to the shared selected set or removes them, and passes the new set to
 * LayerPanel.applySelection along with the shared references and views it holds. Kind 0 uses only
 * the row's own elements. Any other kind uses the row's whole subtree.
 */
package app.ar3;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.Set;

public final class LayerSelectAction implements Function2 {
    public final int kind;
    public final Ref.ObjectRef addedRef;
    public final Ref.ObjectRef selectedRef;
    public final LayerPanel layerSelector;
    public final ModelRenderer listener;
    public final String title;
    public final Ref.ObjectRef rowsRef;
    public final TextView statusView;

    public LayerSelectAction(Ref.ObjectRef addedRef, Ref.ObjectRef selectedRef, LayerPanel layerSelector, ModelRenderer listener, String title, Ref.ObjectRef rowsRef, TextView statusView, int kind) {
        this.kind = kind;
        this.addedRef = addedRef;
        this.selectedRef = selectedRef;
        this.layerSelector = layerSelector;
        this.listener = listener;
        this.title = title;
        this.rowsRef = rowsRef;
        this.statusView = statusView;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        ElementLayerRow row = (ElementLayerRow) obj;
        boolean on = (boolean) ((Boolean) obj2);
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(row, "row");
                // Turning a row on first clears addedRef. Turning it off leaves addedRef
                // untouched.
                if (on) {
                    this.addedRef.element = null;
                }
                // SetsKt.plus and minus return new sets and leave the current one unchanged. For
                // example, selected {a,b} plus own {b,c} gives {a,b,c}, and {a,b} minus {b} gives
                // {a}.
                LayerPanel.applySelection(this.selectedRef, this.addedRef, this.layerSelector, this.listener, this.title, this.rowsRef, this.statusView, on ? SetsKt.plus((Set) this.selectedRef.element, row.own) : SetsKt.minus((Set) this.selectedRef.element, row.own));
                break;
            default:
                Intrinsics.checkNotNullParameter(row, "row");
                if (on) {
                    this.addedRef.element = null;
                }
                LayerPanel.applySelection(this.selectedRef, this.addedRef, this.layerSelector, this.listener, this.title, this.rowsRef, this.statusView, on ? SetsKt.plus((Set) this.selectedRef.element, row.subtree) : SetsKt.minus((Set) this.selectedRef.element, row.subtree));
                break;
        }
        return Unit.INSTANCE;
    }
}
