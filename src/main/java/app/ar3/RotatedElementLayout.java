/*
 * Lays out a full-size backdrop and a panel rotated by the angle that owner.onCaptured yields,
 * which is read on each measure and layout. The panel is sized as if the screen were turned,
 * swapping width and height only when the angle is exactly 90 modulo 180. It is then pushed from
 * the center toward what is its bottom once rotated, and rotated about its own center. Only the
 * first two children are handled, and with fewer the children are neither measured nor placed.
 */
package app.ar3;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.math.MathKt;

public final class RotatedElementLayout extends FrameLayout {
    public final ElementAlignmentController owner;

    public RotatedElementLayout(ElementAlignmentController controller, AppCompatActivity context) {
        super(context);
        this.owner = controller;
        setTag("element_alignment");
        setClickable(true);
        setClipChildren(false);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() < 2) {
            return;
        }
        View backdrop = getChildAt(0);
        backdrop.layout(0, 0, getWidth(), getHeight());
        View panel = getChildAt(1);
        float roll = ((Number) this.owner.onCaptured.invoke()).floatValue();
        // The panel sits off the center along the rotation direction.
        float dispW = Math.abs(roll) % 180.0f == 90.0f ? getWidth() : getHeight();
        // The offset d from the center leaves 24dp between the panel's far edge and the layout
        // edge.
        float height = ((dispW - panel.getMeasuredHeight()) / 2.0f) - this.owner.toPixels(24);
        double angle = Math.toRadians(roll);
        double dx = height;
        int x = MathKt.roundToInt(((getWidth() - panel.getMeasuredWidth()) / 2.0f) - (Math.sin(angle) * dx));
        // E.g. roll 0 puts the panel's bottom 24dp above the layout's bottom. Roll 90 (sin 1, cos
        // 0) sets x to center minus d, so the turned panel's left edge sits 24dp from the left.
        int y = MathKt.roundToInt(((getHeight() - panel.getMeasuredHeight()) / 2.0f) + (dx * Math.cos(angle)));
        panel.layout(x, y, panel.getMeasuredWidth() + x, panel.getMeasuredHeight() + y);
        panel.setPivotX(panel.getWidth() / 2.0f);
        panel.setPivotY(panel.getHeight() / 2.0f);
        panel.setRotation(roll);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (getChildCount() < 2) {
            return;
        }
        View backdrop = getChildAt(0);
        // 1073741824 is MeasureSpec.EXACTLY, so the backdrop takes the full size.
        backdrop.measure(View.MeasureSpec.makeMeasureSpec(width, 1073741824), View.MeasureSpec.makeMeasureSpec(height, 1073741824));
        float aspectMod = Math.abs(((Number) this.owner.onCaptured.invoke()).floatValue()) % 180.0f;
        boolean isLandscape = aspectMod == 90.0f;
        View panel = getChildAt(1);
        int maxWidth = this.owner.toPixels(560);
        int availWidth = (isLandscape ? height : width) - this.owner.toPixels(24);
        int panelWidth = Math.min(maxWidth, availWidth);
        int measuredWidthSpec = View.MeasureSpec.makeMeasureSpec(panelWidth < 1 ? 1 : panelWidth, 1073741824);
        int availHeight = (isLandscape ? width : height) - this.owner.toPixels(48);
        int maxHeight = availHeight;
        // Integer.MIN_VALUE is AT_MOST, and the floors of 1 keep both specs positive when the view
        // is smaller than the 24dp or 48dp margins.
        panel.measure(measuredWidthSpec, View.MeasureSpec.makeMeasureSpec(1 > maxHeight ? 1 : maxHeight, Integer.MIN_VALUE));
    }
}
