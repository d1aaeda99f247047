package app.ar3;

import android.net.Uri;

import app.previewpdf.PdfPreviewPanel;

import com.example.bim_inspector.MainActivity;

import java.io.File;

/**
 * Handles the picked Uri for the PDF preview panel.
 */
public final class UriPickCallback implements d.b_2 {
    public final PdfPreviewPanel owner;

    public UriPickCallback(PdfPreviewPanel pdfPreviewPanel) {
        this.owner = pdfPreviewPanel;
    }

    @Override
    public void a(Object obj) {
        Uri uri = (Uri) obj;
        PdfPreviewPanel pdfPreviewPanel = this.owner;
        // A null Uri deletes the export file. Otherwise the panel is marked active, its button is
        // refreshed and work with the uri is launched.
        if (uri != null) {
            pdfPreviewPanel.active = true;
            pdfPreviewPanel.refreshPreviewButton();
            n6.u_2.j(androidx.lifecycle.q0_2.a((MainActivity) pdfPreviewPanel.activity), null, new androidx.lifecycle.h0_2(pdfPreviewPanel, uri, null, 7), 3);
        } else {
            ((File) pdfPreviewPanel.exportFile).delete();
        }
    }
}
