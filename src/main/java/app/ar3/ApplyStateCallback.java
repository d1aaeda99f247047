/*
 * Drives the alignment screen's controls from one of two states, chosen by kind. Kind 0 shows a
 * fixed progress message and blocks input. Any other kind shows the host's statusMessage and
 * re-arms the primary button. Both branches redraw the overlay's first child and return Unit, as a
 * Kotlin Function0 must.
 */
package app.ar3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

public final class ApplyStateCallback implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final ElementAlignmentController fragment;
    public final boolean inProgress;

    /**
     * Argument order differs from field order: the host comes first, the flag second and kind
     * last.
     */
    public ApplyStateCallback(ElementAlignmentController alignmentHost, boolean z, int i) {
        this.kind = i;
        this.fragment = alignmentHost;
        this.inProgress = z;
    }

    @Override
    public final Object invoke() {
        // Kind 0 disables the primary button and hides the repeat button (8 is View.GONE). Any
        // other kind reverses both (0 is View.VISIBLE). Every view is null-checked because the
        // host may not have created it yet.
        switch (this.kind) {
            case 0:
                ElementAlignmentController alignmentHost = this.fragment;
                TextView textView = alignmentHost.statusText;
                if (textView != null) {
                    // inProgress selects between two fixed status messages here. In the other
                    // branch it selects the button label.
                    textView.setText(this.inProgress ? "Совмещение опорных точек…" : "Сопоставление поверхностей…");
                }
                View viewPrimaryButton = alignmentHost.primaryButton;
                if (viewPrimaryButton != null) {
                    viewPrimaryButton.setEnabled(false);
                    viewPrimaryButton.setAlpha(0.42f);
                }
                View view = alignmentHost.repeatButton;
                if (view != null) view.setVisibility(8);
                ViewGroup viewGroup = alignmentHost.overlayView;
                // Only the overlay's first child is invalidated, so that child must be the view
                // that draws the overlay.
                View overlay = viewGroup != null ? viewGroup.getChildAt(0) : null;
                if (overlay != null) overlay.invalidate();
                return kotlin.Unit.INSTANCE;
            default:
                ElementAlignmentController alignmentHost2 = this.fragment;
                TextView textView2 = alignmentHost2.statusText;
                if (textView2 != null) {
                    textView2.setText(alignmentHost2.statusMessage);
                }
                MaterialButton materialButton = alignmentHost2.primaryButton;
                if (materialButton != null) {
                    materialButton.setText(this.inProgress ? "Применить примерно" : "Применить");
                    materialButton.setEnabled(true);
                    materialButton.setAlpha(1.0f);
                    // A fresh listener is installed every time this branch runs, replacing any
                    // earlier one.
                    materialButton.setOnClickListener(new MeasureClickListener(alignmentHost2, 2));
                }
                View view2 = alignmentHost2.repeatButton;
                if (view2 != null) view2.setVisibility(0);
                ViewGroup viewGroup2 = alignmentHost2.overlayView;
                View overlay2 = viewGroup2 != null ? viewGroup2.getChildAt(0) : null;
                if (overlay2 != null) overlay2.invalidate();
                return kotlin.Unit.INSTANCE;
        }
    }
}
