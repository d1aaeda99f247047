/*
 * Click listener that turns its LayerPanel's sheet off when mode is 0 and on for any other mode.
 */
package app.ar3;

import android.view.View;

public final class BooleanClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; only 0 selects the off branch.
     */
    public final int mode;
    public final LayerPanel owner;

    public BooleanClickListener(LayerPanel layerPanel, int i) {
        this.mode = i;
        this.owner = layerPanel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.owner.setSheetEnabled(false);
                break;
            default:
                this.owner.setSheetEnabled(true);
                break;
        }
    }
}
