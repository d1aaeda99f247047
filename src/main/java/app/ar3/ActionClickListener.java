/*
 * Picks one of two dialog actions by the kind code given at construction. Kind 0 reads payload as
 * a PdfPreviewPanel and extra as the saved PDF's Uri and opens a share chooser. Any other kind
 * reads payload as the QRCodeGeneratorActivity and extra as a MarkerData, and saves that marker.
 * Payload and extra are untyped, so whoever builds the listener must pair them with the kind, or
 * the casts throw ClassCastException.
 */
package app.ar3;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.previewpdf.PdfPreviewPanel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.ui.QRCodeGeneratorActivity;

/** Dialog click handler: shares a saved PDF or hands a marker back to the QR code generator. */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final Object payload;
    public final Object extra;

    public ActionClickListener(Object obj, int i, Object obj2) {
        this.kind = i;
        this.payload = obj;
        this.extra = obj2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int r0 = this.kind;
        Object obj2 = this.extra;
        Object payload = this.payload;
        switch (r0) {
            case 0:
                // The panel's activity field is cast to MainActivity, so this branch works only
                // for panels hosted by that screen.
                Context activity = (MainActivity) ((PdfPreviewPanel) payload).activity;
                Uri pdf = (Uri) obj2;
                try {
                    Intent intent2 = new Intent("android.intent.action.SEND");
                    intent2.setType("application/pdf");
                    intent2.putExtra("android.intent.extra.STREAM", pdf);
                    // The Uri is also set as ClipData so that flag 1, the read-URI permission
                    // grant, reaches the app the user picks and that app can open the file.
                    intent2.setClipData(ClipData.newRawUri("PDF", pdf));
                    intent2.addFlags(1);
                    activity.startActivity(Intent.createChooser(intent2, "Отправить PDF"));
                } catch (RuntimeException e) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle("PDF сохранён");
                    builder.setMessage("На устройстве нет приложения для отправки PDF. Файл доступен в выбранной папке.");
                    builder.setPositiveButton("ОК", null);
                    builder.show();
                }
                return;
            default:
                QRCodeGeneratorActivity generator = (QRCodeGeneratorActivity) payload;
                MarkerData marker = (MarkerData) obj2;
                generator.saveMarker(marker);
                return;
        }
    }
}
