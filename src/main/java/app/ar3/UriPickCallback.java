/*
 * Receives the Uri picked for a PDF preview panel. With a Uri, it marks the panel active,
 * refreshes its state and starts a coroutine in the activity's lifecycle scope. Without one, it
 * deletes the panel's export file.
 */
package app.ar3;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.LifecycleOwnerKt;

import app.previewpdf.PdfPreviewPanel;

import com.example.bim_inspector.MainActivity;

import java.io.File;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class UriPickCallback implements ActivityResultCallback {
    public final PdfPreviewPanel owner;

    public UriPickCallback(PdfPreviewPanel pdfPreviewPanel) {
        this.owner = pdfPreviewPanel;
    }

    @Override
    public void onActivityResult(Object obj) {
        Uri uri = (Uri) obj;
        PdfPreviewPanel pdfPreviewPanel = this.owner;
        if (uri != null) {
            pdfPreviewPanel.active = true;
            pdfPreviewPanel.updatePreviewState();
            // The panel's activity must be a MainActivity. Its lifecycle scope cancels the
            // coroutine when the activity is destroyed.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope((MainActivity) pdfPreviewPanel.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new androidx.lifecycle.h0_2(pdfPreviewPanel, uri, null, 7));
        } else {
            ((File) pdfPreviewPanel.exportFile).delete();
        }
    }
}
