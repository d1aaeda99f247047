/*
 * Positions and shows a popup 16dp above a content view, kept inside a bounds rectangle with 8dp
 * margins.
 */
package app.ar3;

import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;

import kotlin.ranges.RangesKt;

public final class PopupPositioner implements Runnable {
    public final Rect bounds;
    public final View content;
    public final View hostView;
    public final int popupHeight;
    public final int popupWidth;
    public final PopupWindow popup;
    public final PlacementPopup owner;

    public PopupPositioner(PlacementPopup owner, PopupWindow popup, View hostView, View content, Rect bounds, int popupWidth, int popupHeight) {
        this.owner = owner;
        this.popup = popup;
        this.hostView = hostView;
        this.content = content;
        this.bounds = bounds;
        this.popupWidth = popupWidth;
        this.popupHeight = popupHeight;
    }

    @Override
    public final void run() {
        // Does nothing when the owner now holds a different popup, the activity is finishing or
        // the host is detached, so a stale run shows nothing.
        if (this.owner.popup != this.popup || this.owner.activity.isFinishing() || !this.hostView.isAttachedToWindow()) {
            return;
        }
        int[] location = new int[2];
        this.content.getLocationOnScreen(location);
        // Centered above the content, kept inside the bounds.
        int x = this.bounds.centerX() - (this.popupWidth / 2);
        int minX = this.bounds.left + this.owner.dpToPx(8);
        // Math.max keeps maxX at least minX, which coerceIn requires. E.g. with bounds 0..1000,
        // width 300 and 8dp = 8px, x 350 lies in 8..692 and stays 350; a width of 1100 gives a max
        // of 8 and pins x to 8.
        int maxX = Math.max(this.bounds.left + this.owner.dpToPx(8), (this.bounds.right - this.popupWidth) - this.owner.dpToPx(8));
        int clampedX = RangesKt.coerceIn(x, minX, maxX);
        int y = (location[1] - this.popupHeight) - this.owner.dpToPx(16);
        int minY = this.bounds.top + this.owner.dpToPx(8);
        int maxY = Math.max(this.bounds.top + this.owner.dpToPx(8), (this.bounds.bottom - this.popupHeight) - this.owner.dpToPx(8));
        int clampedY = RangesKt.coerceIn(y, minY, maxY);
        // Gravity 51 is TOP | LEFT, so x and y place the window's top-left corner.
        this.popup.showAtLocation(this.hostView, 51, clampedX, clampedY);
    }
}
