/*
 * Runs one of three QR marker actions when a dialog button is pressed, chosen by kind: 0 builds a
 * PDF of the markers, 1 deletes all markers, and any other value starts saving a PDF named
 * "QR_All_Markers". The button index passed to onClick is not used.
 */
package app.ar3;

import android.content.DialogInterface;

import com.example.bim_inspector.ui.QRCodeGeneratorActivity;

public final class QrDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final QRCodeGeneratorActivity activity;

    public QrDialogClickListener(QRCodeGeneratorActivity qRCodeGeneratorActivity, int i) {
        this.kind = i;
        this.activity = qRCodeGeneratorActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        int i2;
        QRCodeGeneratorActivity qRCodeGeneratorActivity = this.activity;
        switch (this.kind) {
            case 0:
                i2 = QRCodeGeneratorActivity.defaultIndex;
                qRCodeGeneratorActivity.generatePdf(qRCodeGeneratorActivity.toPdfMarkers());
                break;
            case 1:
                // The markers are cleared in memory first, then the stored copy is overwritten
                // with null, and only then is the UI redrawn, so it shows the emptied list.
                qRCodeGeneratorActivity.markers.clear();
                qRCodeGeneratorActivity.saveMarkersToPrefs(null);
                qRCodeGeneratorActivity.refreshMarkersUi();
                break;
            default:
                i2 = QRCodeGeneratorActivity.defaultIndex;
                qRCodeGeneratorActivity.launchPdfSave("QR_All_Markers", qRCodeGeneratorActivity.toPdfMarkers());
                break;
        }
    }
}
