/*
 * Full-window ViewGroup that measures the panel's container for the current rotation angle,
 * centers it, can push it toward an edge, and rotates it about its own center. The angle starts
 * from the owner's entry in ArPanel.panelsByOwner, or 0 when there is none, and setAngle changes
 * it. Width and height are swapped only when the absolute angle modulo 180 is exactly 90.
 */
package app.ar3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;

public final class RotatedContentView extends ViewGroup {
    public final ArPanel panel;
    public float count;

    public RotatedContentView(ArPanel arPanel, Context context) {
        super(context);
        this.panel = arPanel;
        Float f = (Float) ArPanel.panelsByOwner.get(arPanel.owner);
        // A missing entry means no rotation.
        this.count = f != null ? f.floatValue() : 0.0f;
        setClipChildren(false);
        setOnClickListener(new PanelClickListener2(arPanel, 0));
        addView(arPanel.container);
    }

    public final float getAngle() {
        return this.count;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Start from the centered position: half of the free space on each axis.
        float measuredWidth = (getWidth() - this.panel.container.getMeasuredWidth()) / 2.0f;
        float height = (getHeight() - this.panel.container.getMeasuredHeight()) / 2.0f;
        ArPanel arPanel = this.panel;
        if (arPanel.dimmed) {
            // Push the content toward the edge it is rotated to, keeping the margin
            float offset = ((Math.abs(this.count) % 180.0f == 90.0f ? getWidth() : getHeight()) - arPanel.container.getMeasuredHeight()) / 2.0f - (arPanel.marginDp * getResources().getDisplayMetrics().density);
            float f = offset < 0.0f ? 0.0f : offset;
            double radians = Math.toRadians(this.count);
            measuredWidth -= (float) (Math.sin(radians) * f);
            height += (float) (Math.cos(radians) * f);
        }
        int x = MathKt.roundToInt(measuredWidth);
        int y = MathKt.roundToInt(height);
        View view = this.panel.container;
        view.layout(x, y, view.getMeasuredWidth() + x, view.getMeasuredHeight() + y);
        // The pivot is set to the center so the rotation turns the container in place around its
        // laid-out center.
        view.setPivotX(view.getWidth() / 2.0f);
        view.setPivotY(view.getHeight() / 2.0f);
        view.setRotation(this.count);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int size2 = View.MeasureSpec.getSize(heightMeasureSpec);
        // At 90, -90 or 270 degrees the available width and height are swapped, because the
        // container is laid out unrotated and only then turned.
        boolean rotated = Math.abs(this.count) % 180.0f == 90.0f;
        ArPanel arPanel = this.panel;
        int margin = (int) ((arPanel.marginDp * 2) * getResources().getDisplayMetrics().density);
        // The width is the side across the panel minus the margin on both ends, and never less
        // than 1 px.
        int contentWidth = (rotated ? size2 : size) - margin;
        if (contentWidth < 1) {
            contentWidth = 1;
        }
        int side = rotated ? size : size2;
        // The height is capped both by the side minus the margins and by widthFraction of the
        // side; for example, side 2000 px, density 2 and a margin of 24 dp give min(1904, 1520) =
        // 1520 at fraction 0.76.
        int min = Math.min(side - margin, (int) (((float) side) * arPanel.widthFraction));
        int contentHeight = min >= 1 ? min : 1;
        if (!arPanel.rounded) {
            // Panels that are not rounded are kept at most 560 dp wide.
            contentWidth = Math.min(contentWidth, (int) (560 * getResources().getDisplayMetrics().density));
        }
        LayerVisibilityCallback listener = arPanel.listener;
        if (listener != null) {
            // The listener receives the final content size before the container is measured with
            // it.
            listener.invoke(contentWidth, contentHeight);
        }
        // The width is exact and the height is at most contentHeight, so short content stays
        // shorter; the group itself takes the whole size it was given.
        arPanel.container.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(contentHeight, Integer.MIN_VALUE));
        setMeasuredDimension(size, size2);
    }

    public final void setAngle(float angle) {
        this.count = angle;
    }
}
