/*
 * Forwards a click to PlacementPopup.updateMode with the state captured at construction; the mode
 * only picks the final boolean argument, false for mode 0 and true for any other value.
 */
package app.ar3;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.Set;

import kotlin.jvm.internal.Ref;

public final class ButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final TextView primaryLabel;
    public final TextView secondaryLabel;
    public final Set selection;
    public final MaterialButton firstButton;
    public final MaterialButton secondButton;
    public final ModelRenderer renderer;
    /**
     * Kotlin Ref holders passed in by the creator, so listeners built with the same refs share
     * those values across clicks.
     */
    public final Ref.BooleanRef flagRef;
    public final PlacementPopup binder;
    public final Ref.ObjectRef valueRef;

    /**
     * Parameters come in a different order from the fields: the refs, renderer and popup first,
     * then the two labels, the selection set and the two buttons, and the mode last.
     */
    public ButtonClickListener(Ref.BooleanRef flagRef, ModelRenderer arRenderer, PlacementPopup buttonBinder, Ref.ObjectRef valueRef, TextView textView, TextView textView2, Set set, MaterialButton materialButton, MaterialButton materialButton2, int i) {
        this.mode = i;
        this.flagRef = flagRef;
        this.renderer = arRenderer;
        this.binder = buttonBinder;
        this.valueRef = valueRef;
        this.primaryLabel = textView;
        this.secondaryLabel = textView2;
        this.selection = set;
        this.firstButton = materialButton;
        this.secondButton = materialButton2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        Set set = this.selection;
        MaterialButton materialButton = this.secondButton;
        TextView textView = this.secondaryLabel;
        TextView textView2 = this.primaryLabel;
        // The clicked view itself is ignored; only the captured objects are passed on.
        switch (i) {
            case 0:
                PlacementPopup.updateMode(this.flagRef, this.renderer, this.binder, this.valueRef, textView2, textView, set, this.firstButton, materialButton, false);
                break;
            default:
                PlacementPopup.updateMode(this.flagRef, this.renderer, this.binder, this.valueRef, textView2, textView, set, this.firstButton, materialButton, true);
                break;
        }
    }
}
