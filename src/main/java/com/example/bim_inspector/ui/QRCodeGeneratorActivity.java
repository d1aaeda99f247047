/*
 * Lets the user type a marker id and X/Y/Z coordinates in metres, render a QR code for the marker,
 * and keep a list of saved markers in the SharedPreferences file "qr_markers_generator". The
 * screen is gated by the license status, which updateProUi, setBusy and isLicensed each re-read
 * from a new LicenseManager. The markers list, qrBitmap and isExporting are shared state that
 * decide which buttons are enabled. PDF export first asks for a target file through
 * createPdfLauncher, holding the markers in pendingMarkers while the picker is open.
 * pendingMarkers survives activity recreation as a JSON string written in onSaveInstanceState and
 * parsed back in onCreate.
 */
package com.example.bim_inspector.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.h0_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.CallbackAdapter;

import app.collect.LambdaDispatcher;

import com.example.bim_inspector.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.license.LicenseManager;
import app.license.LicenseRefresher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.content.QrCodes;

import app.ar3.ArSessionHelper;
import app.ar3.Marker2;
import app.ar3.MarkerAdapter;
import app.ar3.MarkerData;
import app.ar3.ModelAxisDialogs;
import app.ar3.NumberInputWatcher;
import app.ar3.QrBitmapTask;
import app.ar3.QrGeneratorClickListener;
import app.ar3.TextSizeLongClickListener;
import app.ar3.UniqueNameGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class QRCodeGeneratorActivity extends AppCompatActivity {
    /**
     * Used only in onCreate, as the index of the X component in the converted coordinate array.
     */
    public static final int defaultIndex = 0;

    /**
     * These view fields are null until onCreate binds them after setContentView, so any method
     * that touches them must run after that point.
     */
    public EditText markerIdEditText;
    public EditText xEditText;
    public EditText yEditText;
    public EditText zEditText;
    public Button xPlusButton;
    public Button xMinusButton;
    public Button yPlusButton;
    public Button yMinusButton;
    public Button zPlusButton;
    public Button zMinusButton;
    public Button generateButton;
    public Button exportPdfButton;
    public Button shareButton;
    public ImageView qrImageView;
    public TextView qrDataTextView;
    public ProgressBar progressBar;
    public Button saveAllButton;
    public Button shareAllButton;
    public Button clearAllButton;
    public RecyclerView markersRecyclerView;
    public TextView markersCountTextView;

    /**
     * Holds the same markers list instance; refreshMarkersUi assigns that list to adapter.list
     * again and asks the adapter to redraw.
     */
    public MarkerAdapter markersAdapter;

    /**
     * The value is computed on the first getValue call, which happens in showMarkerQr, and is then
     * passed to QrCodes.renderQrCode together with the marker's QR text.
     */
    public final Lazy<Bitmap> qrBitmapProvider =
            LazyKt.lazy(new QrBitmapTask(this, 0));
    /**
     * Last QR bitmap that rendered successfully, null until showMarkerQr succeeds; whether it is
     * null decides if the single-marker export and share buttons are enabled.
     */
    public Bitmap qrBitmap;
    /**
     * Written only through setBusy; while true, generatePdf and launchPdfSave return without doing
     * anything.
     */
    public boolean isExporting = false;

    /**
     * Id and coordinates of the marker whose QR is on screen, copied from MarkerData in
     * showMarkerQr.
     */
    public String currentMarkerId = "";
    public float qrX, qrY, qrZ;

    /**
     * Saved markers in insertion order; saveMarker replaces an entry with an equal id instead of
     * adding a second one.
     */
    public final ArrayList<MarkerData> markers = new ArrayList<>();
    // Маркеры, ожидающие выбора файла для PDF; сохраняются при пересоздании Activity.
    public List<Marker2> pendingMarkers = null;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; the launch input is the suggested file name.
     */
    public final ActivityResultLauncher<String> createPdfLauncher = registerForActivityResult(
            new ActivityResultContracts.CreateDocument() {
                @Override
                public Intent createIntent(Context context, String input) {
                    // Forces the document picker's MIME type to PDF whatever type the base
                    // contract sets.
                    return super.createIntent(context, input).setType("application/pdf");
                }
            },
            new CallbackAdapter(3, this));

    /**
     * Depth-first: sets the flag on the view, then on every descendant at any depth, so one call
     * from updateProUi locks the whole content tree.
     */
    public static final void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The read-URI grant lets the chosen viewer open the content URI returned by the document
     * picker; the chooser lets the user pick a viewer each time.
     */
    public static final void openPdf(QRCodeGeneratorActivity activity, Uri uri) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, "application/pdf");
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(viewIntent, "Открыть PDF"));
        } catch (ActivityNotFoundException e) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle("PDF сохранён");
            builder.setMessage(
                    "Файл находится в выбранной папке. Для просмотра установите приложение для PDF.");
            builder.setPositiveButton("Понятно", null);
            builder.show();
        }
    }

    /**
     * Adds deltaMeters to the parsed field value and writes it back with two decimals in
     * Locale.US, so the separator is always a dot; for example "1,5" with delta 0.1 becomes 1.6
     * and is shown as "1.60". The cursor is moved to the end of the text.
     */
    public static void adjustFieldValue(EditText field, float deltaMeters) {
        try {
            String text = field.getText().toString();
            float current = parseFloatOrZero(text);
            float newValue = current + deltaMeters;
            String formatted = String.format(Locale.US, "%.2f", newValue);
            field.setText(formatted);
            field.setSelection(formatted.length());
        } catch (Exception e) {
            String formatted = String.format(Locale.US, "%.2f", deltaMeters);
            field.setText(formatted);
            field.setSelection(formatted.length());
        }
    }

    /**
     * Trims the text and swaps a comma for a dot before parsing, so " -2,75 " gives -2.75; empty
     * text, "-" or any other unparseable input gives 0 rather than an exception.
     */
    public static float parseFloatOrZero(String str) {
        try {
            String t = StringsKt.replace(StringsKt.trim((CharSequence) str).toString(), ",", ".", false);
            return Float.parseFloat(t);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Copies only the id and the three coordinates of each saved marker, dropping the QR text and
     * timestamp; the list is pre-sized to the marker count.
     */
    public final ArrayList<Marker2> toPdfMarkers() {
        ArrayList<Marker2> result = new ArrayList<Marker2>(markers.size());
        for (Object obj : markers) {
            MarkerData markerData = (MarkerData) obj;
            result.add(new Marker2(markerData.id, markerData.x, markerData.y, markerData.z));
        }
        return result;
    }

    /**
     * Ignores the request while an export runs or another file pick is still waiting on
     * pendingMarkers.
     */
    public final void launchPdfSave(String markerId, List<Marker2> markers) {
        if (this.isExporting || this.pendingMarkers != null) {
            return;
        }
        // Every character that is not a letter, digit, dot, underscore or hyphen becomes an
        // underscore, and the result is cut to 64 characters; "Room 1/A" becomes "Room_1_A",
        // giving a name like Room_1_A_yyyyMMdd_HHmmss.pdf.
        Pattern pattern = Pattern.compile("[^\\p{L}\\p{N}._-]");
        String safeName = StringsKt.take(pattern.matcher(markerId).replaceAll("_"), 64);
        String fileName = safeName + "_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".pdf";
        // Recorded before launching so the markers are already saved if the activity is recreated
        // while the picker is open; on a failed launch it is reset to null so later requests are
        // not blocked.
        this.pendingMarkers = markers;
        try {
            createPdfLauncher.launch(fileName);
        } catch (Exception ex) {
            this.pendingMarkers = null;
            showPdfSaveError(ex);
        }
    }

    /**
     * Shows the exception's own message, or a hint about the folder and free space when the
     * message is null.
     */
    public final void showPdfSaveError(Exception ex) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Не удалось сохранить PDF");
        String message = ex.getMessage();
        if (message == null) {
            message = "Проверьте выбранную папку и свободное место.";
        }
        builder.setMessage(message);
        builder.setPositiveButton("Понятно", null);
        builder.show();
    }

    /**
     * Each export button needs an active license and no export in progress; the single export also
     * needs a rendered QR, and the batch save and share buttons need a non-empty list.
     */
    public final void setBusy(boolean busy) {
        isExporting = busy;
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        LicenseManager licensedManager = new LicenseManager(this);
        boolean licensed = licensedManager.getLicenseStatus().active;
        exportPdfButton.setEnabled(licensed && !busy && qrBitmap != null);
        saveAllButton.setEnabled(licensed && !busy && !markers.isEmpty());
        shareAllButton.setEnabled(licensed && !busy && !markers.isEmpty());
    }

    /**
     * Long press steps the field by a whole ±1 m through TextSizeLongClickListener; short clicks
     * are bound separately in onCreate.
     */
    public final void bindLongClickStep(Button button, EditText field, float stepMeters) {
        button.setOnLongClickListener(new TextSizeLongClickListener(this, field, stepMeters));
    }

    /**
     * Returns true when the license is active; otherwise shows the pro-feature dialog and returns
     * false, so callers can simply stop.
     */
    public final boolean isLicensed() {
        LicenseManager licenseManager = new LicenseManager(this);
        if (licenseManager.getLicenseStatus().active) {
            return true;
        }
        ModelAxisDialogs.showProFeatureDialog(this, "Генератор QR-маркеров", false);
        return false;
    }

    public final void generatePdf(List<Marker2> markers) {
        // Checks run in order and stop at the first failure, so the license dialog appears only
        // when there is an export to do and none is running.
        if (this.isExporting || markers.isEmpty() || !isLicensed()) {
            return;
        }
        // Busy is set before the coroutine starts, so a second tap is rejected at once; the
        // coroutine runs in the lifecycle scope and is cancelled when the activity is destroyed.
        setBusy(true);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this),
                EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new h0_2(this, markers, null, 8));
    }

    public final void saveMarker(MarkerData marker) {
        // The QR preview is rendered first; a marker whose QR cannot be rendered is never stored.
        if (isLicensed() && showMarkerQr(marker)) {
            String id;
            ArrayList<MarkerData> markers;
            int index;
            int size;
            int i;
            id = marker.id;
            markers = this.markers;
            index = -1;
            size = markers.size();
            // Linear search by id: a match is replaced in place and keeps its list position; no
            // match means the marker is appended.
            for (i = 0; i < size; i++) {
                if (((MarkerData) markers.get(i)).id.equals(id)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                markers.add(marker);
            } else {
                markers.set(index, marker);
            }
            ArrayList<String> ids = new ArrayList<String>(markers.size());
            for (MarkerData markerData : markers) {
                ids.add(markerData.id);
            }
            // The just-saved id is always among ids, so the generator gets a name already in use
            // and derives the next suggestion from it; that suggestion is persisted as
            // next_marker_id and shown in the id field.
            String nextId = UniqueNameGenerator.uniqueName(id, ids);
            saveMarkersToPrefs(nextId);
            refreshMarkersUi();
            markerIdEditText.setText(nextId);
            markerIdEditText.setSelection(nextId.length());
        }
    }

    /**
     * Unlicensed, the content is disabled and dimmed to alpha 0.38 and the overlay and pro badge
     * are shown; licensed, the list is refreshed and the export and share buttons follow qrBitmap.
     */
    public final void updateProUi(boolean isFirstScreen) {
        LicenseManager licenseManager = new LicenseManager(this);
        boolean licensed = licenseManager.getLicenseStatus().active;
        View content = findViewById(R.id.qr_content);
        setEnabledRecursive(content, licensed);
        content.setAlpha(licensed ? 1f : 0.38f);
        View overlay = findViewById(R.id.qr_pro_overlay);
        // 8 and 0 are View.GONE and View.VISIBLE.
        overlay.setVisibility(licensed ? 8 : 0);
        findViewById(R.id.qr_generator_pro).setVisibility(licensed ? 8 : 0);
        overlay.setOnClickListener(new QrGeneratorClickListener(this, 9));
        if (licensed) {
            refreshMarkersUi();
            exportPdfButton.setEnabled(qrBitmap != null);
            shareButton.setEnabled(qrBitmap != null);
            return;
        }
        if (isFirstScreen) {
            // Posted through the view's message queue instead of shown inside onResume; since
            // onResume passes true, the dialog comes back on every resume while unlicensed.
            overlay.post(() -> ModelAxisDialogs.showProFeatureDialog(this, "Генератор QR-маркеров", false));
        }
    }

    /**
     * Flat key scheme: markers_count plus marker_<i>_id, _x, _y, _z, _qr and _time for each index;
     * two markers write indices 0 and 1. Keys left from a longer earlier list stay stored but are
     * never read, because loading stops at markers_count.
     */
    public final void saveMarkersToPrefs(String selectedMarkerId) {
        SharedPreferences prefs = getSharedPreferences("qr_markers_generator", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Both flags tell the loader in onCreate that the stored coordinates are already converted
        // and must be read as they are.
        editor.putBoolean("survey_coordinates_v1", true);
        editor.putBoolean("cad_coordinates_v1", true);
        editor.putInt("markers_count", markers.size());
        // A null id leaves any stored next_marker_id unchanged.
        if (selectedMarkerId != null) {
            editor.putString("next_marker_id", selectedMarkerId);
        }
        int count = 0;
        for (Object obj : markers) {
            MarkerData markerData = (MarkerData) obj;
            editor.putString("marker_" + count + "_id", markerData.id);
            editor.putFloat("marker_" + count + "_x", markerData.x);
            editor.putFloat("marker_" + count + "_y", markerData.y);
            editor.putFloat("marker_" + count + "_z", markerData.z);
            editor.putString("marker_" + count + "_qr", markerData.qrData);
            editor.putLong("marker_" + count + "_time", markerData.timestamp);
            count++;
        }
        // apply writes asynchronously, so nothing here waits on disk.
        editor.apply();
    }

    /**
     * notifyDataSetChanged redraws every row; the count label and the three batch buttons follow
     * whether the list is empty.
     */
    public final void refreshMarkersUi() {
        MarkerAdapter adapter = markersAdapter;
        ArrayList<MarkerData> newMarkers = markers;
        adapter.list = newMarkers;
        adapter.notifyDataSetChanged();
        markersCountTextView.setText("Сохранено маркеров: " + markers.size());
        saveAllButton.setEnabled(!markers.isEmpty());
        shareAllButton.setEnabled(!markers.isEmpty());
        clearAllButton.setEnabled(!markers.isEmpty());
    }

    /**
     * Returns false and shows an error dialog if rendering fails, leaving the previous preview and
     * current* fields untouched.
     */
    public final boolean showMarkerQr(MarkerData marker) {
        Bitmap bmp = QrCodes.renderQrCode(
                marker.qrData, qrBitmapProvider.getValue());
        if (bmp == null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("Не удалось создать QR-код");
            builder.setMessage("Проверьте название и координаты маркера.");
            builder.setPositiveButton("Понятно", null);
            builder.show();
            return false;
        }

        currentMarkerId = marker.id;
        qrX = marker.x;
        qrY = marker.y;
        qrZ = marker.z;
        qrBitmap = bmp;

        qrImageView.setImageBitmap(bmp);
        qrImageView.setVisibility(View.VISIBLE);
        // trimIndent strips the common indentation and the leading and trailing blank lines;
        // values use three decimals in the default locale, so the separator may be a comma, and
        // are listed Z first, then Y and X.
        qrDataTextView.setText(StringsKt.trimIndent(
                new StringBuilder("\n            Маркер: ").append(currentMarkerId)
                        .append("\n            Высота Z: ")
                .append(String.format(Locale.getDefault(), "%.3f", qrZ)).append(
                        " м\n            Y: ").append(String.format(Locale.getDefault(), "%.3f", qrY))
                        .append(" м · X: ").append(String.format(Locale.getDefault(), "%.3f", qrX))
                        .append(" м\n        ").toString()));
        qrDataTextView.setVisibility(View.VISIBLE);

        // Share is always enabled once a QR exists, but export stays off while another export
        // runs.
        exportPdfButton.setEnabled(!isExporting);
        shareButton.setEnabled(true);
        return true;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered before the layout is inflated, using a QrBitmapTask built with argument 1.
        LicenseRefresher.collectRequests(this, new QrBitmapTask(this, 1));
        setContentView(R.layout.activity_qr_generator);
        findViewById(
                R.id.qr_back).setOnClickListener(new QrGeneratorClickListener(this, 10));
        ArrayList<Marker2> restoredMarkers = null;
        // Rebuilds pendingMarkers from the {id, x, y, z} objects written by onSaveInstanceState;
        // doubles are narrowed back to float.
        if (bundle != null) {
            String saved = bundle.getString("pending_pdf_markers");
            if (saved != null) {
                try {
                    JSONArray array = new JSONArray(saved);
                    restoredMarkers = new ArrayList<Marker2>();
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject item = array.getJSONObject(index);
                        String markerId = item.getString("id");
                        float x = (float) item.getDouble("x");
                        float y = (float) item.getDouble("y");
                        float z = (float) item.getDouble("z");
                        restoredMarkers.add(new Marker2(markerId, x, y, z));
                    }
                } catch (JSONException e) {
                    // Malformed saved JSON is rethrown unchanged and aborts onCreate.
                    throw rethrow(e);
                }
            }
        }
        // Stays null on a fresh start or when no pick was pending, so launchPdfSave is not
        // blocked.
        pendingMarkers = restoredMarkers;
        this.markerIdEditText = (EditText) findViewById(R.id.et_marker_id);
        this.xEditText = (EditText) findViewById(R.id.et_x);
        this.yEditText = (EditText) findViewById(R.id.et_y);
        this.zEditText = (EditText) findViewById(R.id.et_z);
        this.xPlusButton = (Button) findViewById(R.id.btn_x_plus);
        this.xMinusButton = (Button) findViewById(R.id.btn_x_minus);
        this.yPlusButton = (Button) findViewById(R.id.btn_y_plus);
        this.yMinusButton = (Button) findViewById(R.id.btn_y_minus);
        this.zPlusButton = (Button) findViewById(R.id.btn_z_plus);
        this.zMinusButton = (Button) findViewById(R.id.btn_z_minus);
        this.generateButton = (Button) findViewById(R.id.btn_generate);
        this.exportPdfButton = (Button) findViewById(R.id.btn_export_pdf);
        this.shareButton = (Button) findViewById(R.id.btn_share);
        this.qrImageView = (ImageView) findViewById(R.id.iv_qr_code);
        this.qrDataTextView = (TextView) findViewById(R.id.tv_qr_data);
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.saveAllButton = (Button) findViewById(R.id.btn_save_all);
        this.shareAllButton = (Button) findViewById(R.id.btn_share_all);
        this.clearAllButton = (Button) findViewById(R.id.btn_clear_all);
        this.markersRecyclerView = (RecyclerView) findViewById(R.id.rv_markers);
        this.markersCountTextView = (TextView) findViewById(R.id.tv_markers_count);
        // Fallback suggestion used when nothing is stored and no saved marker exists.
        String nextMarkerId = "MARKER_1";
        this.markerIdEditText.setText("MARKER_1");
        this.xEditText.setText("0.0");
        this.yEditText.setText("0.0");
        this.zEditText.setText("0.0");
        this.exportPdfButton.setEnabled(false);
        this.shareButton.setEnabled(false);
        this.progressBar.setVisibility(8);
        this.generateButton.setOnClickListener(new QrGeneratorClickListener(this, 11));
        this.exportPdfButton.setOnClickListener(new QrGeneratorClickListener(this, 0));
        this.shareButton.setOnClickListener(new QrGeneratorClickListener(this, 1));
        this.saveAllButton.setOnClickListener(new QrGeneratorClickListener(this, 2));
        this.shareAllButton.setOnClickListener(new QrGeneratorClickListener(this, 3));
        this.clearAllButton.setOnClickListener(new QrGeneratorClickListener(this, 4));
        this.xPlusButton.setOnClickListener(new QrGeneratorClickListener(this, 5));
        this.xMinusButton.setOnClickListener(new QrGeneratorClickListener(this, 6));
        this.yPlusButton.setOnClickListener(new QrGeneratorClickListener(this, 7));
        this.yMinusButton.setOnClickListener(new QrGeneratorClickListener(this, 8));
        this.zPlusButton.setOnClickListener(new QrGeneratorClickListener(this, 12));
        this.zMinusButton.setOnClickListener(new QrGeneratorClickListener(this, 13));
        bindLongClickStep(this.xPlusButton, this.xEditText, 1.0f);
        bindLongClickStep(this.xMinusButton, this.xEditText, -1.0f);
        bindLongClickStep(this.yPlusButton, this.yEditText, 1.0f);
        bindLongClickStep(this.yMinusButton, this.yEditText, -1.0f);
        bindLongClickStep(this.zPlusButton, this.zEditText, 1.0f);
        bindLongClickStep(this.zMinusButton, this.zEditText, -1.0f);
        // The original input type is captured before setKeyListener and restored afterwards,
        // because setting a DigitsKeyListener also changes the field's input type; typing is
        // limited to digits, minus, dot and comma, and select-all on focus makes a new entry
        // replace the old value.
        for (EditText field : Arrays.asList(this.xEditText,
                this.yEditText, this.zEditText)) {
            int inputType = field.getInputType();
            field.setKeyListener(DigitsKeyListener.getInstance("0123456789-.,"));
            field.setRawInputType(inputType);
            field.setSelectAllOnFocus(true);
            field.addTextChangedListener(new NumberInputWatcher(field));
        }
        // Built over the same list before it is filled; the loaded items appear when
        // refreshMarkersUi notifies the adapter.
        MarkerAdapter adapter = new MarkerAdapter(markers, new LambdaDispatcher(7, this));
        this.markersAdapter = adapter;
        this.markersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.markersRecyclerView.setAdapter(this.markersAdapter);
        // These two flags choose how stored coordinates are read below; both are false for data
        // saved before saveMarkersToPrefs began setting them.
        SharedPreferences prefs = getSharedPreferences("qr_markers_generator", 0);
        boolean coordinatesAlreadySystem = prefs.getBoolean("survey_coordinates_v1", false);
        boolean coordinatesAlreadyCad = prefs.getBoolean("cad_coordinates_v1", false);
        int count = getSharedPreferences("qr_markers_generator", 0)
                .getInt("markers_count", 0);
        markers.clear();
        // The label lets the coordinate check in the inner loop skip the whole marker.
        markersLoop:
        for (int i22 = 0; i22 < count; i22++) {
            String id = getSharedPreferences("qr_markers_generator", 0)
                    .getString("marker_" + i22 + "_id", "");
            String id2 = id == null ? "" : id;
            float x = getSharedPreferences("qr_markers_generator", 0)
                    .getFloat("marker_" + i22 + "_x", 0.0f);
            float y = getSharedPreferences("qr_markers_generator", 0)
                    .getFloat("marker_" + i22 + "_y", 0.0f);
            float z = getSharedPreferences("qr_markers_generator", 0)
                    .getFloat("marker_" + i22 + "_z", 0.0f);
            long time = getSharedPreferences("qr_markers_generator", 0)
                    .getLong("marker_" + i22 + "_time", 0L);
            // Entries whose id is blank or contains "|" are dropped on load and vanish from
            // storage on the rewrite below.
            if (!StringsKt.isBlank(id2) && !StringsKt.contains(id2, "|", false)) {
                List<Float> coordinates = Arrays.asList(x, y, z);
                if (!coordinates.isEmpty()) {
                    Iterator<Float> it = coordinates.iterator();
                    while (it.hasNext()) {
                        // Markers with infinite or NaN coordinates are skipped.
                        if (!(Math.abs(it.next().floatValue()) <= Float.MAX_VALUE)) {
                            continue markersLoop;
                        }
                    }
                }
                // With the cad flag, values are used as stored; with only the survey flag, Y and Z
                // are swapped before conversion, so stored (1, 2, 3) is passed as {1, 3, 2}; with
                // neither flag, they are converted in stored order.
                float[] worldMeters =
                        coordinatesAlreadyCad
                                ? new float[]{x, y, z}
                                : coordinatesAlreadySystem
                                ? ArSessionHelper.convertCoordinates(new float[]{x, z, y})
                                : ArSessionHelper.convertCoordinates(new float[]{x, y, z});
                float xForDisplay = worldMeters[defaultIndex];
                float yForDisplay = worldMeters[1];
                float zForDisplay = worldMeters[2];
                // The QR text is rebuilt from the loaded coordinates, so the stored _qr value is
                // never read back.
                String qrData = QrCodes.buildQrData(
                        id2, xForDisplay, yForDisplay, zForDisplay);
                this.markers.add(new MarkerData(
                        id2, xForDisplay, yForDisplay, zForDisplay, qrData, time));
            }
        }
        // Without the cad flag, the converted list is written back with both flags set, so the
        // conversion runs only once; passing null keeps next_marker_id.
        if (!coordinatesAlreadyCad) {
            saveMarkersToPrefs(null);
        }
        String nextId =
                getSharedPreferences("qr_markers_generator", 0)
                        .getString("next_marker_id", null);
        // With no stored suggestion, the id of the marker with the greatest timestamp is used; the
        // strict comparison keeps the earlier entry on a tie, so timestamps 5, 9, 9 pick the
        // second marker.
        if (nextId == null) {
            Iterator<MarkerData> it2 = this.markers.iterator();
            MarkerData best;
            if (!it2.hasNext()) {
                best = null;
            } else {
                best = it2.next();
                if (it2.hasNext()) {
                    long bestTime = best.timestamp;
                    do {
                        MarkerData candidate = it2.next();
                        long timestamp2 = candidate.timestamp;
                        if (bestTime < timestamp2) {
                            best = candidate;
                            bestTime = timestamp2;
                        }
                    } while (it2.hasNext());
                }
            }
            String bestId = best != null ? best.id : null;
            if (bestId != null) {
                nextMarkerId = bestId;
            }
        } else {
            nextMarkerId = nextId;
        }
        // If the chosen id already belongs to a saved marker, it is replaced by a name that the
        // generator derives from it and from all saved ids.
        if (this.markers == null || !this.markers.isEmpty()) {
            boolean taken = false;
            for (MarkerData markerData : this.markers) {
                if (markerData.id.equals(nextMarkerId)) {
                    taken = true;
                    break;
                }
            }
            if (taken) {
                ArrayList<String> ids = new ArrayList<String>(this.markers.size());
                for (MarkerData markerData : this.markers) {
                    ids.add(markerData.id);
                }
                nextMarkerId = UniqueNameGenerator.uniqueName(nextMarkerId, ids);
            }
        }
        this.markerIdEditText.setText(nextMarkerId);
        // refreshMarkersUi also hands the loaded list to the adapter besides updating the count
        // and buttons.
        if (this.markersAdapter != null) {
            refreshMarkersUi();
        } else {
            this.markersCountTextView.setText("Сохранено маркеров: " + this.markers.size());
            this.saveAllButton.setEnabled(!this.markers.isEmpty());
            this.shareAllButton.setEnabled(!this.markers.isEmpty());
            this.clearAllButton.setEnabled(!this.markers.isEmpty());
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Генератор QR-кодов");
        }
        ActionBar actionBar2 = getSupportActionBar();
        if (actionBar2 != null) {
            actionBar2.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Only the id and the coordinates are written, matching exactly what onCreate reads back
        // under the same key.
        List<Marker2> pdf = pendingMarkers;
        if (pdf != null) {
            try {
                org.json.JSONArray arr = new org.json.JSONArray();
                for (int index = 0; index < pdf.size(); index++) {
                    arr.put(new org.json.JSONObject()
                            .put("id", pdf.get(index).id)
                            .put("x", Float.valueOf(pdf.get(index).x))
                            .put("y", Float.valueOf(pdf.get(index).y))
                            .put("z", Float.valueOf(pdf.get(index).z)));
                }
                outState.putString("pending_pdf_markers", arr.toString());
            } catch (JSONException e) {
                throw rethrow(e);
            }
        }
        // The JSON is added before super is called, so it is part of the state bundle the
        // superclass saves.
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-reads the license each time the screen comes to the foreground, so the locked or
        // unlocked state and the list follow the current status.
        updateProUi(true);
    }

    // Rethrows a checked exception unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original exception object
        // propagates; the RuntimeException return type only lets callers write "throw rethrow(e)"
        // so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
