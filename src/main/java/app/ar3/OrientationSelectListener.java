/*
 * Spinner listener that stores the chosen orientation on a PdfPreviewPanel and saves its name in
 * preferences. It then styles the selected row, runs a callback held in a shared reference, and
 * refreshes the frame toggle.
 */
package app.ar3;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.previewpdf.PdfPreviewPanel;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;

import androidx.core.content.res.ResourcesCompat;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class OrientationSelectListener implements AdapterView.OnItemSelectedListener {
    public final PdfPreviewPanel state;

    public final Ref.ObjectRef host;

    public OrientationSelectListener(PdfPreviewPanel pdfPreviewPanel, Ref.ObjectRef modelState) {
        this.state = pdfPreviewPanel;
        this.host = modelState;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        TextView textView;
        // The position indexes Orientation.entries directly, so the spinner items must be in the
        // same order as the enum constants.
        Orientation orientation = (Orientation) Orientation.entries.get(position);
        PdfPreviewPanel pdfPreviewPanel = this.state;
        pdfPreviewPanel.orientation = orientation;
        ((SharedPreferences) pdfPreviewPanel.prefs).edit().putString("orientation", ((Orientation) pdfPreviewPanel.orientation).name()).apply();
        // Only a TextView row is restyled; a null or non-TextView row skips the styling.
        if (view instanceof TextView) {
            textView = (TextView) view;
        } else {
            textView = null;
        }
        if (textView != null) {
            textView.setTextSize(13.0f);
            Typeface typeface = ResourcesCompat.getFont((MainActivity) pdfPreviewPanel.activity, R.font.inter_regular);
            if (typeface != null) {
                textView.setTypeface(typeface);
                textView.setTextColor(-14671063);
            } else {
                // A missing font throws IllegalArgumentException, so the callback and the refresh
                // below do not run.
                throw new IllegalArgumentException("Required value was null.");
            }
        }
        ((Function0) this.host.element).invoke();
        pdfPreviewPanel.refreshFrameToggle();
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
