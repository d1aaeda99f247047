/*
 * ScrollView inside a sheet whose height is limited to the room left by its sibling views and a
 * reserved band. Each measure pass sums the heights of the sheet's other visible children. It then
 * picks a base height from the anchor view, the rotated overlay, or the screen. The leftover,
 * clamped between holder.dp(48) and holder.dp(200), is passed to ScrollView as an AT_MOST limit.
 */
package app.ar3;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Iterator;

import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public final class BottomSheetScrollView extends ScrollView {
    public final LinearLayout sheet;
    public final ArCalloutController holder;

    public BottomSheetScrollView(LinearLayout sheet, ArCalloutController holder, androidx.appcompat.app.AppCompatActivity me) {
        super(me);
        this.sheet = sheet;
        this.holder = holder;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableViewportHeight;
        final ArCalloutController holder = this.holder;
        final Function0 hostProvider = holder.hostProvider;
        final LinearLayout sheet = this.sheet;
        final Iterator iterator = RangesKt.until(0, sheet.getChildCount()).iterator();
        int childrenHeight = 0;
        while (iterator.hasNext()) {
            View childAt = sheet.getChildAt(((IntIterator) iterator).nextInt());
            // Skips this view itself and any child that is View.GONE (8). For the rest it uses the
            // height each child got in its latest measure.
            childrenHeight += childAt == this || childAt.getVisibility() == 8 ? 0 : childAt.getMeasuredHeight();
        }
        final Function0 anchorProvider = holder.anchorProvider;
        if (anchorProvider != null) {
            View view = (View) anchorProvider.invoke();
            // With an anchor provider, the base is the anchor's height, or this view's own height
            // when the provider returns null, minus holder.dp(138).
            availableViewportHeight = ((view != null ? view.getHeight() : getHeight()) - holder.dp(138)) - childrenHeight;
        } else {
            float floatValue = ((Number) hostProvider.invoke()).floatValue();
            Number height = null;
            // Normalizes the angle into 0..360; for example, -90 becomes (-90 + 360) % 360 = 270.
            float rotation = (floatValue % 360.0f + 360.0f) % 360.0f;
            // At 90 or 270 degrees the overlay is turned sideways, so its width serves as the
            // vertical extent.
            if (rotation == 90.0f || rotation == 270.0f) {
                View view2 = holder.overlay;
                if (view2 != null) {
                    height = view2.getWidth();
                }
            } else {
                View view3 = holder.overlay;
                if (view3 != null) {
                    height = view3.getHeight();
                }
            }
            if (height != null) {
                int intValue = height.intValue();
                float rotation2 = (((Number) hostProvider.invoke()).floatValue() % 360.0f + 360.0f) % 360.0f;
                // The reserve is holder.dp(24) when the overlay is sideways and holder.dp(215)
                // otherwise.
                availableViewportHeight = (intValue - holder.dp(rotation2 == 90.0f || rotation2 == 270.0f ? 24 : 215)) - childrenHeight;
            } else {
                // Without an overlay view, the base falls back to one third of the display height.
                availableViewportHeight = getResources().getDisplayMetrics().heightPixels / 3;
            }
        }
        final int maxHeight = holder.dp(200);
        final int minHeight = holder.dp(48);
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST. A value below the minimum is raised to it
        // before the maximum caps it, so a negative leftover still yields holder.dp(48).
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.min(maxHeight, availableViewportHeight < minHeight ? minHeight : availableViewportHeight), Integer.MIN_VALUE));
    }
}
