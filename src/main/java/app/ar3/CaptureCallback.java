/*
 * Finishes a PixelCopy of a frame into a bitmap for PdfPreviewPanel. On success the bitmap is
 * handed to a coroutine in the activity's lifecycle scope. Otherwise the bitmap is recycled and
 * the panel is reset.
 */
package app.ar3;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.example.bim_inspector.MainActivity;

import app.previewpdf.PdfPreviewPanel;

public final class CaptureCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final PdfPreviewPanel controller;
    public final Bitmap bitmap;

    public CaptureCallback(PdfPreviewPanel pdfPreviewPanel, Bitmap bitmap) {
        this.controller = pdfPreviewPanel;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        final PdfPreviewPanel pdfPreviewPanel = this.controller;
        final Bitmap bitmap = this.bitmap;
        // The panel's activity must be a MainActivity, or this cast throws.
        final MainActivity me = (MainActivity) pdfPreviewPanel.activity;
        // 0 is PixelCopy.SUCCESS. A destroyed activity is handled the same way as a failed copy.
        if (!me.isDestroyed() && result == 0) {
            kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(me), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new androidx.lifecycle.h0_2(pdfPreviewPanel, bitmap, null, 6));
        } else {
            // On this path the bitmap is not passed on, so it is recycled here. The panel is
            // marked inactive and its button refreshed, and the user message is skipped after
            // destruction.
            bitmap.recycle();
            pdfPreviewPanel.active = false;
            pdfPreviewPanel.refreshPreviewButton();
            if (!me.isDestroyed()) {
                pdfPreviewPanel.notifyUser("Не удалось снять кадр. Повторите после появления модели.");
            }
        }
    }
}
