/*
 * Releases what a dismissed dialog held, chosen by kind. Kind 0 drops an AR placement dialog and
 * its pending anchor, kind 1 recycles a list of page bitmaps, and any other kind recycles one
 * bitmap. subject, owner and dialog are cast differently for each kind, so the caller must pass
 * objects of the types that kind expects.
 */
package app.ar3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import app.previewpdf.PdfPreviewPanel;
import app.qr.Detection;

import com.example.bim_inspector.ui.ARPlacementActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object subject;
    public final Object owner;
    public final Object dialog;

    public DismissHandler(Object subject, Object owner, Object dialog, int i) {
        this.kind = i;
        this.subject = subject;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface it) {
        int i = this.kind;
        Object obj = this.dialog;
        Object obj2 = this.owner;
        Object obj3 = this.subject;
        switch (i) {
            case 0:
                ARPlacementActivity activity = (ARPlacementActivity) obj3;
                AlertDialog registeredHolder = (AlertDialog) obj2;
                Detection detection = (Detection) obj;
                // Clears sceneUpdater only when it still refers to this dialog, so a newer dialog
                // that has replaced it stays registered.
                if (activity.sceneUpdater == registeredHolder) {
                    activity.sceneUpdater = null;
                }
                AtomicReference atomicReference = activity.pendingAnchor;
                // Clears pendingAnchor only while it still holds this detection. If another
                // detection has taken its place, the loop returns without detaching anything, so
                // the newer anchor is left alone.
                while (!atomicReference.compareAndSet(detection, null)) {
                    if (atomicReference.get() != detection) {
                        return;
                    }
                }
                detection.anchor.detach();
                // The hint appears only in calibration mode and while the activity is at least
                // resumed, so a dismissal during pause or teardown shows nothing.
                if (activity.mode == PlacementMode.CALIBRATION && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    activity.showCalibrationHint();
                }
                return;
            case 1:
                ArrayList arrayList = (ArrayList) obj3;
                PdfPreviewPanel pdfPreviewPanel = (PdfPreviewPanel) obj2;
                Dialog dialog = (Dialog) obj;
                // After recycle these bitmaps can no longer be drawn, so the list must not be used
                // again after this dismissal.
                int size = arrayList.size();
                int index = 0;
                while (index < size) {
                    Object page = arrayList.get(index);
                    index++;
                    ((Bitmap) page).recycle();
                }
                // The panel's dialog field is cleared only if it still points at this dialog,
                // leaving a newer one in place.
                if (pdfPreviewPanel.dialog == dialog) {
                    pdfPreviewPanel.dialog = null;
                    return;
                }
                return;
            default:
                Bitmap bitmap = (Bitmap) obj3;
                PdfPreviewPanel pdfPreviewPanel2 = (PdfPreviewPanel) obj2;
                Dialog dialog2 = (Dialog) obj;
                bitmap.recycle();
                if (pdfPreviewPanel2.dialog == dialog2) {
                    pdfPreviewPanel2.dialog = null;
                    return;
                }
                return;
        }
    }
}
