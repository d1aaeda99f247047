/*
 * Runnable that calls show() on an InfoSheetDialog, and all three kind branches behave the same
 * way. A dialog that has already been dismissed stays closed, so a late run cannot reopen it.
 */
package app.ifc;

import app.ar3.InfoSheetDialog;

public final class ShowIfShowingRunnable implements Runnable {
    public final int kind;

    public final InfoSheetDialog dialog;

    public ShowIfShowingRunnable(InfoSheetDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Re-shows the dialog only while it is still on screen.
        switch (this.kind) {
            case 0:
                if (this.dialog.isShowing()) {
                    this.dialog.show();
                }
                return;
            case 1:
                if (this.dialog.isShowing()) {
                    this.dialog.show();
                }
                return;
            default:
                if (this.dialog.isShowing()) {
                    this.dialog.show();
                }
                return;
        }
    }
}
