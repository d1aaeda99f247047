/*
 * Layout-change listener that calls target.refresh() after every layout pass, whatever the kind.
 */
package app.ar3;

import android.view.View;

public final class LayoutRefresher implements View.OnLayoutChangeListener {
    public final int kind;
    public final LoadingOverlay target;

    public LayoutRefresher(LoadingOverlay loadingOverlay, int i) {
        this.kind = i;
        this.target = loadingOverlay;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        switch (this.kind) {
            case 0:
                this.target.refresh();
                break;
            default:
                this.target.refresh();
                break;
        }
    }
}
