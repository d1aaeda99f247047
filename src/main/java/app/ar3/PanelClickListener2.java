/*
 * Click listener that dismisses the ArPanel it holds; all four branches of the kind switch make
 * the same dismiss call, so kind does not change what a click does.
 */
package app.ar3;

import android.view.View;

public final class PanelClickListener2 implements View.OnClickListener {
    public final int kind;
    public final ArPanel target;

    public PanelClickListener2(ArPanel target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.target.dismiss();
                return;
            case 1:
                this.target.dismiss();
                return;
            case 2:
                this.target.dismiss();
                return;
            default:
                this.target.dismiss();
                return;
        }
    }
}
