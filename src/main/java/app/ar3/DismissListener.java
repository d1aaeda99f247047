/*
 * Clears the owner's popup reference when that popup window is dismissed. The owner is cast
 * according to the kind flag: 0 means a SectionCutPopup, and any other value means a
 * PlacementPopup.
 */
package app.ar3;

import android.widget.PopupWindow;

public final class DismissListener implements PopupWindow.OnDismissListener {
    // 0: owner is a SectionCutPopup, otherwise a PlacementPopup
    public final int kind; public DismissListener(Object owner, PopupWindow p, int k) { this.kind = k; this.owner = owner; this.popup = p; }
    public final Object owner;
    public final PopupWindow popup;

    @Override
    public final void onDismiss() {
        if (kind != 0) {
            final PlacementPopup placementPopup = (PlacementPopup)this.owner;
            // Compared by identity so that a newer popup, opened by the owner after this one, is
            // not cleared when the old one closes.
            if (placementPopup.popup == this.popup) {
                placementPopup.popup = null;
            }
        } else {
            final SectionCutPopup sectionCutPopup = (SectionCutPopup)this.owner;
            if (sectionCutPopup.popupWindow == this.popup) {
                sectionCutPopup.popupWindow = null;
            }
        }
    }
}
