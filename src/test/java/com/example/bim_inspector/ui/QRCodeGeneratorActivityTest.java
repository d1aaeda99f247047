package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import app.ar3.ArSessionHelper;
import app.ar3.Marker2;
import app.content.QrCodes;
import app.content.QrParsing;
import app.license.LicenseServerStandIn;
import app.qr.QrMarker;
import app.support.PdfDocumentStandIn;

import com.example.bim_inspector.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** J90–J97: the QR marker generator, started as Settings starts it; the licence stays in force. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeGeneratorActivityTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("qr_markers_generator", Context.MODE_PRIVATE);
    }

    /** Stores markers in the generator's prefs as an earlier run would: id, x, y, z, time. */
    private static void storeMarkers(boolean converted, Object[]... markers) {
        SharedPreferences.Editor editor = prefs().edit().putInt("markers_count", markers.length);
        if (converted) {
            editor.putBoolean("survey_coordinates_v1", true).putBoolean("cad_coordinates_v1", true);
        }
        for (int i = 0; i < markers.length; i++) {
            editor.putString("marker_" + i + "_id", (String) markers[i][0])
                    .putFloat("marker_" + i + "_x", (Float) markers[i][1])
                    .putFloat("marker_" + i + "_y", (Float) markers[i][2])
                    .putFloat("marker_" + i + "_z", (Float) markers[i][3])
                    .putLong("marker_" + i + "_time", 1000L + i);
        }
        editor.commit();
    }

    private static QRCodeGeneratorActivity start() {
        QRCodeGeneratorActivity activity = Robolectric.buildActivity(QRCodeGeneratorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertProDialog(Dialog dialog) {
        assertNotNull("no PRO dialog", dialog);
        assertTrue(DialogTexts.of(dialog), DialogTexts.of(dialog).contains("«Генератор QR-маркеров»"));
    }

    private static String text(QRCodeGeneratorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types text over the whole field, as the keyboard does after a tap (the fields select all on focus). */
    private static void type(QRCodeGeneratorActivity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.selectAll();
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    /** Creates a marker with the id from the coordinates in the fields. */
    private static void generate(QRCodeGeneratorActivity activity, String id) {
        type(activity, R.id.et_marker_id, id);
        activity.findViewById(R.id.btn_generate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String decode(Bitmap image) throws Exception {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    /** The QR code on the last PDF page the app drew. */
    private static String decodeLastPdfPage() throws Exception {
        return decode(ReflectionHelpers.getField(PdfDocumentStandIn.lastPage, "mBitmap"));
    }

    @Test
    public void j90_openRestoresMarkersPendingPdfAndSuggestsAnId() {
        storeMarkers(false, new Object[]{"A", 1f, 2f, 3f}, new Object[]{"B|1", 0f, 0f, 0f});
        Bundle saved = new Bundle();
        saved.putString("pending_pdf_markers", "[{\"id\":\"P\",\"x\":1.5,\"y\":0,\"z\":-2}]");
        ActivityController<QRCodeGeneratorActivity> controller = Robolectric.buildActivity(QRCodeGeneratorActivity.class).setup(saved);
        // The pending PDF list survives another recreation (onSaveInstanceState → onCreate).
        QRCodeGeneratorActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.markers.size());
        assertEquals(Arrays.asList(1f, -3f, 2f), Arrays.asList(activity.markers.get(0).x, activity.markers.get(0).y, activity.markers.get(0).z));
        assertEquals("Сохранено маркеров: 1", text(activity, R.id.tv_markers_count));
        assertTrue(prefs().getBoolean("cad_coordinates_v1", false));
        assertEquals(1, activity.pendingMarkers.size());
        assertEquals("P", activity.pendingMarkers.get(0).id);
        assertEquals(-2f, activity.pendingMarkers.get(0).z, 0f);
        String suggested = text(activity, R.id.et_marker_id);
        assertFalse(suggested.isEmpty() || suggested.equals("A"));
        // Without a licence the screen is dimmed behind the PRO overlay.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_pro_overlay).getVisibility());
    }

    @Test
    public void j91_createMarkerIsRefusedByTheLicenceGate() {
        QRCodeGeneratorActivity activity = start();
        ((EditText) activity.findViewById(R.id.et_marker_id)).setText("M1");
        assertProDialog(DialogTexts.clickForDialog(activity.findViewById(R.id.btn_generate)));
        assertTrue(activity.markers.isEmpty());
        assertNull(activity.qrBitmap);
        assertEquals(0, prefs().getInt("markers_count", 0));
    }

    @Test
    @Config(shadows = ProLicence.class)
    public void j91_createdMarkerEncodesTheTypedCoordinates() throws Exception {
        QRCodeGeneratorActivity activity = start();
        type(activity, R.id.et_x, "-3.5");
        type(activity, R.id.et_y, "1,5");
        generate(activity, "A");
        // The next marker's coordinates are typed over the previous ones.
        type(activity, R.id.et_x, "-2");
        type(activity, R.id.et_z, "-0.25");
        generate(activity, "B");
        assertEquals("CAD1|B|-2|1.5|-0.25", decode(activity.qrBitmap));
        assertEquals("CAD1|B|-2|1.5|-0.25", prefs().getString("marker_1_qr", null));
        assertEquals("Сохранено маркеров: 2", text(activity, R.id.tv_markers_count));
    }

    @Test
    @Config(shadows = ProLicence.class)
    public void j92_adjustCoordinatesByStepAndLongPress() {
        QRCodeGeneratorActivity activity = start();
        EditText x = activity.findViewById(R.id.et_x);
        EditText y = activity.findViewById(R.id.et_y);
        EditText z = activity.findViewById(R.id.et_z);
        type(activity, R.id.et_x, "-1,5");
        activity.findViewById(R.id.btn_x_plus).performClick();
        assertEquals("-1.40", x.getText().toString());
        activity.findViewById(R.id.btn_z_minus).performClick();
        activity.findViewById(R.id.btn_z_minus).performClick();
        assertEquals("-0.20", z.getText().toString());
        type(activity, R.id.et_y, "-5");
        activity.findViewById(R.id.btn_y_minus).performLongClick();
        assertEquals("-15.00", y.getText().toString());
    }

    @Test
    public void j93_markerRowFillsTheFieldsWithoutSaving() {
        storeMarkers(true, new Object[]{"ROW", 0.00001f, -2.5f, 3f});
        QRCodeGeneratorActivity activity = start();
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.rv_markers);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ROW", ((TextView) row.findViewById(R.id.tv_marker_id)).getText().toString());
        Dialog dialog = DialogTexts.clickForDialog(row);
        assertEquals("ROW", text(activity, R.id.et_marker_id));
        assertEquals("0.000010", text(activity, R.id.et_x));
        assertEquals("-2.5", text(activity, R.id.et_y));
        // The re-save behind it is refused.
        assertProDialog(dialog);
        assertNull(activity.qrBitmap);
    }

    @Test
    @Config(shadows = ProLicence.class)
    public void j93_markerRowFillsItsExactValuesAndSavesAgain() throws Exception {
        storeMarkers(true, new Object[]{"NEG", -4f, -6.25f, -1f});
        QRCodeGeneratorActivity activity = start();
        type(activity, R.id.et_x, "-3.5");
        type(activity, R.id.et_y, "-2");
        type(activity, R.id.et_z, "-0.5");
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.rv_markers);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Arrays.asList("-4.0", "-6.25", "-1.0"), Arrays.asList(text(activity, R.id.et_x), text(activity, R.id.et_y), text(activity, R.id.et_z)));
        assertEquals("CAD1|NEG|-4|-6.25|-1", decode(activity.qrBitmap));
        generate(activity, "NEG-COPY");
        assertEquals("CAD1|NEG-COPY|-4|-6.25|-1", decode(activity.qrBitmap));
    }

    @Test
    public void j94_clearAllAfterConfirmation() {
        storeMarkers(true, new Object[]{"A", 1f, 2f, 3f}, new Object[]{"B", 4f, 5f, 6f});
        QRCodeGeneratorActivity activity = start();
        assertEquals(2, activity.markers.size());
        AlertDialog confirm = (AlertDialog) DialogTexts.clickForDialog(activity.findViewById(R.id.btn_clear_all));
        assertTrue(DialogTexts.of(confirm).contains("Очистить все маркеры"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.markers.isEmpty());
        assertEquals(0, prefs().getInt("markers_count", -1));
        assertEquals("Сохранено маркеров: 0", text(activity, R.id.tv_markers_count));
    }

    @Test
    public void j95_savePdfIsRefusedByTheLicenceGate() {
        storeMarkers(true, new Object[]{"A", 1f, 2f, 3f});
        QRCodeGeneratorActivity activity = start();
        assertProDialog(DialogTexts.clickForDialog(activity.findViewById(R.id.btn_export_pdf)));
        assertProDialog(DialogTexts.clickForDialog(activity.findViewById(R.id.btn_save_all)));
        assertNull(activity.pendingMarkers);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = ProLicence.class)
    public void j95_savePdfOfTheCurrentMarker() throws Exception {
        QRCodeGeneratorActivity activity = start();
        type(activity, R.id.et_x, "-2");
        activity.findViewById(R.id.btn_x_minus).performClick();
        type(activity, R.id.et_z, "3");
        generate(activity, "P 1");
        activity.findViewById(R.id.btn_export_pdf).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("QR_P_1_\\d{8}_\\d{6}\\.pdf"));
        Uri chosen = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "chosen.pdf"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        LicenseServerStandIn.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(chosen, view.getData());
        assertEquals(Arrays.asList("595x842"), PdfDocumentStandIn.pageSizes(new File(chosen.getPath())));
        assertEquals("CAD1|P 1|-2.1|0|3", decodeLastPdfPage());
    }

    @Test
    public void j96_sharePdfIsRefusedByTheLicenceGate() {
        storeMarkers(true, new Object[]{"A", 1f, 2f, 3f});
        QRCodeGeneratorActivity activity = start();
        assertProDialog(DialogTexts.clickForDialog(activity.findViewById(R.id.btn_share)));
        assertProDialog(DialogTexts.clickForDialog(activity.findViewById(R.id.btn_share_all)));
        assertFalse(activity.isExporting);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = ProLicence.class)
    public void j96_sharePdfOfTheCurrentMarker() throws Exception {
        QRCodeGeneratorActivity activity = start();
        type(activity, R.id.et_z, "-12");
        activity.findViewById(R.id.btn_z_plus).performLongClick();
        generate(activity, "S");
        activity.findViewById(R.id.btn_share).performClick();
        LicenseServerStandIn.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.example.bim_inspector.fileprovider", shared.getAuthority());
        assertTrue(shared.getPath(), shared.getPath().matches("/qr_exports/QR_S_\\d+\\.pdf"));
        assertEquals("CAD1|S|0|0|-2", decodeLastPdfPage());
        assertFalse(activity.isExporting);
    }

    @Test
    public void j97_proOverlayShowsTheDialogAndBackCloses() {
        QRCodeGeneratorActivity activity = start();
        assertProDialog(DialogTexts.clickForDialog(activity.findViewById(R.id.qr_pro_overlay)));
        activity.findViewById(R.id.qr_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedMarkersAreFilteredAndConvertedOnlyOnce() {
        storeMarkers(false, new Object[]{"A", 1f, 2f, 3f}, new Object[]{"NAN", Float.NaN, 0f, 0f},
                new Object[]{" ", 0f, 0f, 0f}, new Object[]{"C|D", 0f, 0f, 0f});
        start();
        QRCodeGeneratorActivity again = start();
        assertEquals(1, again.markers.size());
        assertEquals(Arrays.asList(1f, -3f, 2f), Arrays.asList(again.markers.get(0).x, again.markers.get(0).y, again.markers.get(0).z));
        assertEquals(QrCodes.buildQrData("A", 1f, -3f, 2f), again.markers.get(0).qrData);
    }

    @Test
    public void generatedCodeWithLogoDecodesToItsPayload() throws Exception {
        QRCodeGeneratorActivity activity = start();
        String data = QrCodes.buildQrData("Ось A-1", 1.5f, -2f, 0.25f);
        assertEquals("CAD1|Ось A-1|1.5|-2|0.25", data);
        Bitmap logo = activity.qrBitmapProvider.getValue();
        assertNotNull(logo);
        String decoded = decode(QrCodes.renderQrCode(data, logo));
        assertEquals(data, decoded);
        QrMarker marker = QrParsing.parseMarker(decoded);
        assertEquals("Ось A-1", marker.id);
    }

    /** The app writes saved and shared PDFs only behind the licence, so the sheet writer is tested on its own. */
    @Test
    public void pdfSheetHoldsTwoCodesAnA4Page() throws Exception {
        Bitmap logo = start().qrBitmapProvider.getValue();
        assertEquals(Arrays.asList("595x842"), writeSheet(logo, 1));
        assertEquals(Arrays.asList("595x842", "595x842"), writeSheet(logo, 3));
    }

    private static List<String> writeSheet(Bitmap logo, int count) throws Exception {
        List<Marker2> markers = new ArrayList<>();
        for (int i = 0; i < count; i++) markers.add(new Marker2("M" + i, i, 0f, -1.5f));
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sheet.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            ArSessionHelper.writeQrPdf(out, markers, logo);
        }
        return PdfDocumentStandIn.pageSizes(pdf);
    }
}
