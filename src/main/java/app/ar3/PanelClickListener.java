/*
 * Click listener for three buttons, chosen by the constructor used: kinds 0 and 1 both feed
 * LayerPanel.applySelection, with an empty hidden set or with every entry from the adapter's
 * groups, and kind 2 resets the section cut value and closes its popup. The generic first to
 * fourth slots hold different objects per constructor, and onClick casts them back by kind;
 * renderer and label are read the same way by every kind.
 */
package app.ar3;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class PanelClickListener implements View.OnClickListener {
    public final int kind;
    public final Serializable first;
    public final Object second;
    public final Serializable third;
    public final Object fourth;
    public final ModelRenderer renderer;
    public final Object extra;
    public final TextView label;

    /**
     * Kind 1 stores the adapter holder in second and the dialog holder in third, the reverse of
     * the kind 0 constructor, so onClick reads them back from swapped slots.
     */
    public PanelClickListener(Ref.ObjectRef pendingRef, Ref.ObjectRef adapterRef, Ref.ObjectRef dialogRef, LayerPanel panel,
            ModelRenderer modelRenderer, String title, TextView titleLabel) {
        this.kind = 1;
        this.first = pendingRef;
        this.second = adapterRef;
        this.third = dialogRef;
        this.fourth = panel;
        this.renderer = modelRenderer;
        this.extra = title;
        this.label = titleLabel;
    }

    /**
     * Kind 0 puts the dialog holder in second and the adapter holder in third.
     */
    public PanelClickListener(Ref.ObjectRef pendingRef, Ref.ObjectRef dialogRef, LayerPanel panel, ModelRenderer modelRenderer,
            String title, Ref.ObjectRef adapterRef, TextView titleLabel) {
        this.kind = 0;
        this.first = pendingRef;
        this.second = dialogRef;
        this.fourth = panel;
        this.renderer = modelRenderer;
        this.extra = title;
        this.third = adapterRef;
        this.label = titleLabel;
    }

    /**
     * Kind 2 stores the float holder in first, the popup in second, the invert flag in third, the
     * button in fourth and the set in extra.
     */
    public PanelClickListener(ImageButton invertButton, TextView cutLabel, Ref.BooleanRef invert, Ref.FloatRef sectionValue,
            Set set, SectionCutPopup popup, ModelRenderer modelRenderer) {
        this.kind = 2;
        this.first = sectionValue;
        this.second = popup;
        this.label = cutLabel;
        this.third = invert;
        this.fourth = invertButton;
        this.renderer = modelRenderer;
        this.extra = set;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Ref.ObjectRef pendingRef = (Ref.ObjectRef) this.first;
                Ref.ObjectRef selection = (Ref.ObjectRef) this.second;
                LayerPanel panel = (LayerPanel) this.fourth;
                String title = (String) this.extra;
                Ref.ObjectRef adapterRef = (Ref.ObjectRef) this.third;
                // The pending holder is cleared before applySelection runs, so it is already null
                // when that call reads it.
                pendingRef.element = null;
                // Kind 0 passes the fixed empty set as the hidden set, not one computed from the
                // adapter.
                Set hidden = SetsKt.emptySet();
                // The dialog holder goes first and the adapter holder sixth, the same argument
                // order the kind 1 call reaches after undoing its swapped slots.
                LayerPanel.applySelection(selection, pendingRef, panel, renderer, title, adapterRef, label, hidden);
                return;
            case 1:
                Ref.ObjectRef clearedRef = (Ref.ObjectRef) this.first;
                Ref.ObjectRef adapterHolder = (Ref.ObjectRef) this.second;
                Ref.ObjectRef selectionHolder = (Ref.ObjectRef) this.third;
                LayerPanel panel2 = (LayerPanel) this.fourth;
                String title2 = (String) this.extra;
                clearedRef.element = null;
                Object obj = adapterHolder.element;
                // The adapter holder is filled later; a click before that throws the
                // uninitialized-property exception named adapter.
                if (obj == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                }
                Iterable<ElementLayerRow> iterable = ((LayerListAdapter) obj).groups;
                ArrayList arrayList = new ArrayList();
                // Collects own from each group, so groups whose own sets are {1, 2} and {2, 5}
                // give the list [1, 2, 2, 5].
                for (ElementLayerRow elementLayerRow : iterable) {
                    Set<Integer> own = elementLayerRow.own;
                    CollectionsKt.addAll(arrayList, own);
                }
                // toSet drops the duplicate, giving {1, 2, 5} in first-seen order.
                Set hiddenSet = CollectionsKt.toSet(arrayList);
                LayerPanel.applySelection(selectionHolder, clearedRef, panel2, renderer, title2, adapterHolder, label,
                        hiddenSet);
                return;
            default:
                Ref.FloatRef sectionValue = (Ref.FloatRef) this.first;
                SectionCutPopup popup = (SectionCutPopup) this.second;
                Ref.BooleanRef invert = (Ref.BooleanRef) this.third;
                ImageButton invertButton = (ImageButton) this.fourth;
                Set section = (Set) this.extra;
                // The value is reset to zero before the label and button are refreshed, so both
                // show the reset state, and only then is the popup dismissed.
                sectionValue.element = 0.0f;
                TextView cutLabel = this.label;
                SectionCutPopup.updateCutLabel(cutLabel, sectionValue);
                SectionCutPopup.updateCutButton(invertButton, cutLabel, invert, sectionValue, section, popup, renderer);
                popup.dismiss();
                return;
        }
    }
}
