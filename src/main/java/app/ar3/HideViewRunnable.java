/*
 * Posted action that hides a PlacementSavePanel's panel by setting its visibility to GONE (8).
 */
package app.ar3;

public final class HideViewRunnable implements Runnable {
    public final int kind;
    public final PlacementSavePanel owner;

    public HideViewRunnable(PlacementSavePanel placementSavePanel, int kind) {
        this.kind = kind;
        this.owner = placementSavePanel;
    }

    @Override
    public final void run() {
        // The kind does not change the result: every branch, including any unlisted value, makes
        // the same call.
        switch (this.kind) {
            case 0:
                this.owner.panel.setVisibility(8);
                return;
            case 1:
                this.owner.panel.setVisibility(8);
                return;
            default:
                this.owner.panel.setVisibility(8);
                return;
        }
    }
}
