/*
 * Clears the holder's popup field when the window closes, so the holder no longer refers to a
 * dismissed PopupWindow.
 */
package app.ar3;

import android.widget.PopupWindow;

import app.popup.PopupHolder;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final PopupHolder owner;

    public PopupDismissListener(PopupHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss() {
        this.owner.popup = null;
    }
}
