/*
 * Builds a dialog-hosted floating panel: a FrameLayout container, either rounded or bordered,
 * placed inside a RotatedContentView that measures, positions and rotates it. Callers set the
 * content with setContent and then call show, which installs the rotating view, configures the
 * window and adds a weak reference to the shared openPanels list; dismiss closes the dialog.
 * panelsByOwner maps an owner context to the starting rotation angle that each new
 * RotatedContentView reads.
 */
package app.ar3;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import com.example.bim_inspector.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class ArPanel {
    /**
     * Weak keys let an owner context be garbage collected without its entry being removed by hand;
     * the values are read as Float angles.
     */
    public static final WeakHashMap panelsByOwner = new WeakHashMap();
    /**
     * Holds WeakReferences, so listed panels can still be garbage collected; entries are added in
     * show.
     */
    public static final ArrayList openPanels = new ArrayList();
    public final Context owner;
    public LayerVisibilityCallback listener;
    public final float widthFraction;
    public final FrameLayout container;
    public final Dialog dialog;
    public final RotatedContentView rotatedView;
    public final boolean dimmed;
    public final boolean rounded;
    public final int marginDp;
    public LayerRefresher observer;

    public ArPanel(Context owner, float widthFraction, int marginDp, boolean dimmed, boolean whiteBackground, boolean rounded) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "owner");
        this.owner = owner;
        this.widthFraction = widthFraction;
        this.marginDp = marginDp;
        this.dimmed = dimmed;
        this.rounded = rounded;
        this.dialog = new Dialog(owner, R.style.Theme_BIMInspector_AR);
        FrameLayout frameLayout = new FrameLayout(owner);
        frameLayout.setTag("ar_context_panel");
        frameLayout.setClickable(true);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(whiteBackground ? -1 : -218564101);
        // 12 dp converted to pixels; at density 3.0 this is 36 px.
        float radius = 12 * frameLayout.getResources().getDisplayMetrics().density;
        // Rounded panels that are also dimmed get flat bottom corners; every other panel rounds
        // all four corners with the same radius.
        if (rounded && dimmed) {
            // Only the top corners are rounded
            gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f});
        } else {
            gradientDrawable.setCornerRadius(radius);
        }
        // Panels that are not rounded get a one-dp border; the int cast truncates, so density 2.75
        // gives a 2 px stroke.
        if (!rounded) {
            gradientDrawable.setStroke((int) frameLayout.getResources().getDisplayMetrics().density, -2104344);
        }
        frameLayout.setBackground(gradientDrawable);
        // Clipping to the outline keeps child views inside the rounded background shape.
        frameLayout.setClipToOutline(true);
        this.container = frameLayout;
        this.rotatedView = new RotatedContentView(this, owner);
    }

    public ArPanel(Context context, int flags) {
        // Bit 2 makes the panel use the full side instead of 0.76 of it, and bit 4 cuts the margin
        // from 24 to 12 dp, so flags 6 gives 1.0 and 12. This constructor never dims, always uses
        // the translucent background and always draws the border.
        this(context, (flags & 2) != 0 ? 1.0f : 0.76f, (flags & 4) != 0 ? 12 : 24, false, false, false);
    }

    public final void dismiss() {
        this.dialog.dismiss();
    }

    public final void setContent(View view) {
        this.container.removeAllViews();
        // The content spans the container's width and wraps its height; earlier content is removed
        // first so the panel holds exactly one view.
        this.container.addView(view, new FrameLayout.LayoutParams(-1, -2));
    }

    public final void show() {
        // The rotating view becomes the dialog content, and after show the window is stretched to
        // match the parent on both axes, giving the view the whole screen to center and rotate the
        // panel in.
        this.dialog.setContentView(this.rotatedView);
        Window window = this.dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves the container's drawable as the only visible
            // shape; FLAG_DIM_BEHIND is added with a dim amount of 0 for dimmed panels and 0.12
            // for the others.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.addFlags(2);
            window.setDimAmount(this.dimmed ? 0.0f : 0.12f);
        }
        this.dialog.setOnDismissListener(new DismissListener2(0, this));
        WeakReference weakReference = new WeakReference(this);
        openPanels.add(weakReference);
        this.dialog.show();
        Window shownWindow = this.dialog.getWindow();
        if (shownWindow != null) {
            shownWindow.setLayout(-1, -1);
        }
    }
}
