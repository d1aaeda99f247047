/*
 * Finishes an AR screenshot once PixelCopy has filled bitmap. It checks that the copy succeeded
 * and that the view size and rotation still match the values recorded when the copy started. It
 * then draws the root view onto the frame with surface.captureView, turns the result upright and
 * hands the photo to capture.executor. The source bitmap is recycled on every path, and
 * screenshotBusy is reset here only when no photo was dispatched.
 */
package app.ar3;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;

import app.dispatch.DispatchRunnable;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final ArCaptureController arCapture;
    public final int width;
    public final int height;
    public final float rotation;
    public final Bitmap bitmap;

    public PixelCopyCallback(ArCaptureController arCapture, int width, int height, float rotation, Bitmap bitmap) {
        this.arCapture = arCapture;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        ArCaptureController capture = this.arCapture;
        Bitmap source = this.bitmap;
        boolean delivered = false;
        try {
            try {
                // copyResult 0 is PixelCopy.SUCCESS. A failed copy, a missing permission or a
                // destroyed controller each skip the photo.
                if (copyResult == 0 && capture.hasPermission && !capture.destroyed) {
                    View rootView = capture.rootView;
                    // A resize or rotation between requesting and finishing the copy means the
                    // frame no longer matches the view, so the user is asked to retry instead.
                    if (rootView.getWidth() == this.width && rootView.getHeight() == this.height && this.rotation == ((Number) capture.launcherB.invoke()).floatValue()) {
                        Bitmap rotatedBitmap = capture.surface.captureView(rootView, source);
                        Bitmap photo;
                        if (this.rotation == 0.0f) {
                            photo = rotatedBitmap;
                        } else {
                            try {
                                // Turn the frame back by the display rotation so the photo is upright.
                                int bitmapWidth = rotatedBitmap.getWidth();
                                int bitmapHeight = rotatedBitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.postRotate(-this.rotation);
                                // filter true smooths the rotated pixels. rotatedBitmap is
                                // recycled on both the success and the failure path, because only
                                // the rotated copy is kept.
                                photo = Bitmap.createBitmap(rotatedBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
                            } catch (Throwable t) {
                                rotatedBitmap.recycle();
                                throw t;
                            }
                            rotatedBitmap.recycle();
                        }
                        capture.executor.execute(new DispatchRunnable(capture, 14, photo));
                        delivered = true;
                    } else if (capture.hasPermission && !capture.destroyed) {
                        capture.showMessage("Кадр ещё не готов. Повторите снимок.");
                    }
                } else if (capture.hasPermission && !capture.destroyed) {
                    capture.showMessage("Кадр ещё не готов. Повторите снимок.");
                }
            } catch (Exception ex) {
                if (!capture.destroyed) {
                    capture.showMessage("Не удалось получить снимок AR.");
                }
                Log.w("ARCapture", "Photo failed", ex);
            } catch (OutOfMemoryError e) {
                if (!capture.destroyed) {
                    capture.showMessage("Недостаточно памяти для снимка.");
                }
            }
        } finally {
            // Runs on every path, so the PixelCopy target is released whether or not a photo was
            // produced.
            source.recycle();
        }
        // Once the photo is handed to the executor, the busy flag is left to the dispatched task.
        if (delivered) {
            return;
        }
        capture.screenshotBusy = false;
        if (!capture.destroyed) {
            capture.updateRecordingUi();
        }
    }
}
