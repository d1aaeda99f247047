package app.previewpdf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.res.ResourcesCompat;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.PreviewPdfFrameView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import app.ar3.ActionClickListener;
import app.ar3.CaptureCallback;
import app.ar3.ClickAction;
import app.ar3.ColorSorter;
import app.ar3.Crop;
import app.ar3.DismissDialogAction2;
import app.ar3.DismissHandler;
import app.ar3.LongClickHandler;
import app.ar3.Orientation;
import app.ar3.OrientationSelectListener;
import app.ar3.PaperSize;
import app.ar3.UriPickCallback;
import app.ifc.DialogActionTask;
import scene.InitTask;
import app.viewer.DialogCallbackAction;
import app.viewer.DragCommand;
import app.viewer.ServiceFactory;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Collects model views as PNG frames for a PDF and shows the dialog that manages them. An instance
 * made with the no-argument constructor instead holds the corner and edge buffers that
 * calculatePath needs.
 */
public final class PdfPreviewPanel {
    private static final String PREF_PAPER = "paper";
    private static final String PREF_ORIENTATION = "orientation";
    private static final String PREF_FRAME_VISIBLE = "show_frame";
    private static final String PREF_FRAME_X_SUFFIX = "-x";
    private static final String PREF_FRAME_Y_SUFFIX = "-y";
    private static final String EXPORT_MANIFEST = "export.json";

    // Each field holds either the PDF panel state or the corner/edge path state, depending on the constructor used.
    public final Object activityOrCornerPaths;
    public final Object firstCallbackOrCornerTransforms;
    public final Object secondCallbackOrEdgeTransforms;
    public final Object previewDirOrPointF;
    public final Object exportFileOrOverlappedEdgePath;
    public final Object prefsOrBoundsPath;
    public Object paperSizeOrShapePath;
    public Serializable orientationOrScratch;
    public final Object pdfLauncherOrScratch;
    public final Object previewButtonOrEdgePath;
    public Object dialogOrCornerPath;
    public boolean exportingOrCheckIntersection;

    public PdfPreviewPanel(MainActivity activity, ServiceFactory firstCallback, ServiceFactory secondCallback) {
        activityOrCornerPaths = activity;
        firstCallbackOrCornerTransforms = firstCallback;
        secondCallbackOrEdgeTransforms = secondCallback;
        // Frames and the export manifest live in a private preview_pdf folder under the app's
        // files directory.
        File rootDir = new File(activity.getFilesDir(), "preview_pdf");
        rootDir.mkdirs();
        previewDirOrPointF = rootDir;
        exportFileOrOverlappedEdgePath = new File(rootDir, EXPORT_MANIFEST);
        SharedPreferences prefs = activity.getSharedPreferences("preview_pdf", Context.MODE_PRIVATE);
        prefsOrBoundsPath = prefs;
        ImageButton previewButton = activity.findViewById(R.id.preview_pdf);
        previewButtonOrEdgePath = previewButton;
        PaperSize storedPaper = null;
        // If the stored name matches no PaperSize entry, or nothing is stored, the paper falls
        // back to A4. Orientation below falls back to AUTO the same way.
        for (PaperSize size : PaperSize.entries) {
            if (size.name().equals(prefs.getString(PREF_PAPER, "A4"))) {
                storedPaper = size;
                break;
            }
        }
        paperSizeOrShapePath = storedPaper == null ? PaperSize.A4 : storedPaper;
        Orientation storedOrientation = null;
        for (Orientation value : Orientation.entries) {
            if (value.name().equals(prefs.getString(PREF_ORIENTATION, "AUTO"))) {
                storedOrientation = value;
                break;
            }
        }
        orientationOrScratch = storedOrientation == null ? Orientation.AUTO : storedOrientation;
        pdfLauncherOrScratch = activity.registerForActivityResult(new ActivityResultContracts.CreateDocument() {
            @Override
            public Intent createIntent(Context context, String input) {
                return super.createIntent(context, input).setType("application/pdf");
            }
        }, new UriPickCallback(this));

        // The frame overlay is switched off on every construction. apply() updates the in-memory
        // preferences at once, so the toggle below always starts unselected.
        prefs.edit().putBoolean(PREF_FRAME_VISIBLE, false).apply();
        // A tap captures the current 3D view as a PDF frame: the GL surface is copied into a
        // bitmap that CaptureCallback saves, and the button stays disabled until then.
        // secondCallback tells whether a capture is possible now; firstCallback gives the GL view.
        previewButton.setOnClickListener(v -> {
            if (exportingOrCheckIntersection || !((Boolean) secondCallback.invoke())) return;
            GLSurfaceView surface = (GLSurfaceView) firstCallback.invoke();
            if (surface.getWidth() <= 0 || surface.getHeight() <= 0) return;
            Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
            PixelCopy.request(surface, bitmap, new CaptureCallback(this, bitmap), new Handler(Looper.getMainLooper()));
            exportingOrCheckIntersection = true;
            updatePreviewState();
        });
        updatePreviewState();

        ImageButton toggle = activity.findViewById(R.id.preview_pdf_frame_toggle);
        toggle.setSelected(prefs.getBoolean(PREF_FRAME_VISIBLE, false));
        toggle.setColorFilter(toggle.isSelected() ? 0xFF6D36D9 : 0xFF67717D);
        toggle.setOnClickListener(new app.viewer.ActionClickListener(this, 9, toggle));
    }

    public static final void openPdf(PdfPreviewPanel panel, Uri uri) {
        MainActivity activity = (MainActivity) panel.activityOrCornerPaths;
        // Nothing is launched once the activity is finishing or destroyed.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                // The URI is given as data and as clip data with a read grant, so the receiving
                // viewer can open a content URI it could not read otherwise.
                intent.setClipData(ClipData.newRawUri("PDF", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            } catch (RuntimeException e) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("PDF сохранён");
                builder.setMessage("Не удалось открыть PDF. Его можно открыть из выбранной папки или отправить в другое приложение.");
                builder.setPositiveButton("Поделиться", new ActionClickListener(panel, 0, uri));
                builder.setNegativeButton("Закрыть", null);
                builder.show();
            }
        }
    }

    /**
     * Buttons must be in PaperSize.entries order, because the i-th button is compared with the
     * i-th entry. A list longer than the entries throws.
     */
    public static final void highlightPaperButtons(ArrayList<AppCompatButton> buttons, PdfPreviewPanel panel) {
        int index = 0; for (AppCompatButton button : buttons) {
            boolean selected = PaperSize.entries.get(index) == (PaperSize) panel.paperSizeOrShapePath; button.setBackground(panel.makeRoundedBackground(selected ? 0xFF202329 : 0xFFF4F5F7, 6));
            button.setTextColor(selected ? Color.WHITE : 0xFF202329); button.setSelected(selected); index++;
        }
    }

    public GradientDrawable makeRoundedBackground(int color, int radius) {
        GradientDrawable background = new GradientDrawable(); background.setColor(color); background.setCornerRadius(dp(radius)); return background;
    }

    /**
     * Builds a shape model's outline inside bounds into path, as four corners and four edges, and
     * records shadow operations on the listener's drawable when a listener is given. Only an
     * instance from the no-argument constructor works here; the other one's fields fail these
     * casts.
     */
    public void calculatePath(ShapeAppearanceModel model, float interpolation, RectF bounds, n3.l_2 pathListener, Path path) {
        Matrix[] edgeTransforms = (Matrix[]) secondCallbackOrEdgeTransforms;
        float[] scratch = (float[]) orientationOrScratch;
        ShapePath[] cornerPaths = (ShapePath[]) activityOrCornerPaths;
        Matrix[] cornerTransforms = (Matrix[]) firstCallbackOrCornerTransforms;
        path.rewind();
        Path overlappedEdgePath = (Path) exportFileOrOverlappedEdgePath;
        overlappedEdgePath.rewind();
        Path boundsPath = (Path) prefsOrBoundsPath;
        boundsPath.rewind();
        boundsPath.addRect(bounds, Path.Direction.CW);
        // This first pass sets up every corner shape and both transforms before anything is drawn.
        // The second loop also reads the next corner's transform (index + 1, wrapping to 0), so
        // all four must be ready.
        for (int index = 0; index < 4; index++) {
            PointF point = (PointF) previewDirOrPointF;
            // Indices run clockwise from the top right: 0 is top right, 1 bottom right, 2 bottom
            // left and 3 top left. Size, treatment, anchor point and edge below must all follow
            // this same order.
            CornerSize size = index != 1 ? index != 2 ? index != 3 ? model.topRightCornerSize : model.topLeftCornerSize : model.bottomLeftCornerSize : model.bottomRightCornerSize;
            r.a_2 treatment;
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        treatment = model.topRightCorner;
                    } else {
                        treatment = model.topLeftCorner;
                    }
                } else {
                    treatment = model.bottomLeftCorner;
                }
            } else {
                treatment = model.bottomRightCorner;
            }
            ShapePath cornerPath = cornerPaths[index];
            treatment.E(cornerPath, interpolation, size.getCornerSize(bounds));
            int next = index + 1;
            // The rotation is (index + 1) % 4 * 90, so corners 0 to 3 get 90, 180, 270 and 0
            // degrees.
            float angle = next % 4 * 90;
            cornerTransforms[index].reset();
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        point.set(bounds.right, bounds.top);
                    } else {
                        point.set(bounds.left, bounds.top);
                    }
                } else {
                    point.set(bounds.left, bounds.bottom);
                }
            } else {
                point.set(bounds.right, bounds.bottom);
            }
            // Each corner is built in its own local frame. Because of translate followed by
            // preRotate, it is rotated there first and then moved to its bounds corner.
            cornerTransforms[index].setTranslate(point.x, point.y);
            cornerTransforms[index].preRotate(angle);
            ShapePath currentCorner = cornerPaths[index];
            scratch[0] = currentCorner.endX;
            scratch[1] = currentCorner.endY;
            cornerTransforms[index].mapPoints(scratch);
            edgeTransforms[index].reset();
            // The edge after a corner starts where that corner ends, so its transform is anchored
            // at the corner's mapped end point with the same rotation.
            edgeTransforms[index].setTranslate(scratch[0], scratch[1]);
            edgeTransforms[index].preRotate(angle);
        }
        for (int index = 0; index < 4; index++) {
            ShapePath cornerPath = cornerPaths[index];
            scratch[0] = cornerPath.startX;
            scratch[1] = cornerPath.startY;
            cornerTransforms[index].mapPoints(scratch);
            // Only the first corner opens the contour. Each later corner is joined to the previous
            // edge's end by a straight line.
            if (index == 0) {
                path.moveTo(scratch[0], scratch[1]);
            } else {
                path.lineTo(scratch[0], scratch[1]);
            }
            cornerPaths[index].applyToPath(cornerTransforms[index], path);
            if (pathListener != null) {
                ShapePath shadowPath = cornerPaths[index];
                Matrix transform = cornerTransforms[index];
                MaterialShapeDrawable drawable = (MaterialShapeDrawable) pathListener.b;
                BitSet incompatibleShadowOps = drawable.containsIncompatibleShadowOp;
                // Bits 0 to 3 of this set track corners and bits 4 to 7 track edges.
                incompatibleShadowOps.set(index, false);
                ShadowCompatOperation[] cornerOperations = drawable.cornerShadowOperation;
                shadowPath.addConnectingShadowIfNecessary(shadowPath.endShadowAngle);
                // The matrix and the operation list are copied because the corner shapes and
                // transforms are rewritten on every call. The stored shadow operation must keep
                // this call's values.
                Matrix transformCopy = new Matrix(transform);
                ArrayList operations = new ArrayList(shadowPath.shadowCompatOperations);
                cornerOperations[index] = new TransformedShadowOperation(operations, transformCopy);
            }
            Path edgePath = (Path) previewButtonOrEdgePath;
            ShapePath shapePath = (ShapePath) paperSizeOrShapePath;
            int next = index + 1;
            int nextIndex = next % 4;
            ShapePath currentCorner = cornerPaths[index];
            scratch[0] = currentCorner.endX;
            scratch[1] = currentCorner.endY;
            cornerTransforms[index].mapPoints(scratch);
            float[] nextScratch = (float[]) pdfLauncherOrScratch;
            ShapePath nextCorner = cornerPaths[nextIndex];
            nextScratch[0] = nextCorner.startX;
            nextScratch[1] = nextCorner.startY;
            cornerTransforms[nextIndex].mapPoints(nextScratch);
            // Edge length is the gap between this corner's end and the next corner's start, less
            // 0.001 and never below zero. For example, points 100 px apart give 99.999.
            float edgeLength = Math.max((float) Math.hypot(scratch[0] - nextScratch[0], scratch[1] - nextScratch[1]) - 0.001F, 0.0F);
            ShapePath edgeStartCorner = cornerPaths[index];
            scratch[0] = edgeStartCorner.endX;
            scratch[1] = edgeStartCorner.endY;
            cornerTransforms[index].mapPoints(scratch);
            // Edges 0 and 2 are vertical, so their offset is measured along y from the bounds
            // centre; edges 1 and 3 use x. For example, centre y 100 with the edge start at y 20
            // gives 80.
            float edgeCenter = index != 1 && index != 3 ? Math.abs(bounds.centerY() - scratch[1]) : Math.abs(bounds.centerX() - scratch[0]);
            // One ShapePath buffer serves all four edges, so it is reset to the local origin
            // before each edge is built.
            shapePath.reset(0.0F, 0.0F, 270.0F, 0.0F);
            EdgeTreatment edge;
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        edge = model.rightEdge;
                    } else {
                        edge = model.topEdge;
                    }
                } else {
                    edge = model.leftEdge;
                }
            } else {
                edge = model.bottomEdge;
            }
            edge.getEdgePath(edgeLength, edgeCenter, interpolation, shapePath);
            edgePath.reset();
            shapePath.applyToPath(edgeTransforms[index], edgePath);
            // With the check on, an edge that must cross, or does cross, a neighbouring corner
            // goes into overlappedEdgePath instead of the main outline. It is merged by union once
            // the outline is closed.
            if (exportingOrCheckIntersection && (edge.forceIntersection() || pathOverlapsCorner(edgePath, index) || pathOverlapsCorner(edgePath, nextIndex))) {
                edgePath.op(edgePath, boundsPath, Path.Op.DIFFERENCE);
                scratch[0] = shapePath.startX;
                scratch[1] = shapePath.startY;
                edgeTransforms[index].mapPoints(scratch);
                overlappedEdgePath.moveTo(scratch[0], scratch[1]);
                shapePath.applyToPath(edgeTransforms[index], overlappedEdgePath);
            } else {
                shapePath.applyToPath(edgeTransforms[index], path);
            }
            if (pathListener != null) {
                Matrix transform = edgeTransforms[index];
                MaterialShapeDrawable drawable = (MaterialShapeDrawable) pathListener.b;
                drawable.containsIncompatibleShadowOp.set(index + 4, false);
                ShadowCompatOperation[] edgeOperations = drawable.edgeShadowOperation;
                shapePath.addConnectingShadowIfNecessary(shapePath.endShadowAngle);
                Matrix transformCopy = new Matrix(transform);
                // The list is copied because shapePath is reset for the next edge.
                ArrayList operations = new ArrayList(shapePath.shadowCompatOperations);
                edgeOperations[index] = new TransformedShadowOperation(operations, transformCopy);
            }
        }
        // Both contours are closed before the union. The union runs only when some edge was
        // diverted.
        path.close();
        overlappedEdgePath.close();
        if (!overlappedEdgePath.isEmpty()) {
            path.op(overlappedEdgePath, Path.Op.UNION);
        }
    }

    public Crop loadCropCenter(File file) {
        SharedPreferences prefs = (SharedPreferences) prefsOrBoundsPath;
        // The crop centre is keyed by file name alone plus "-x" or "-y". A missing value defaults
        // to the middle, 0.5.
        return new Crop(prefs.getFloat(file.getName() + PREF_FRAME_X_SUFFIX, 0.5F),
                prefs.getFloat(file.getName() + PREF_FRAME_Y_SUFFIX, 0.5F));
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. At density 2.625, dp(14) is 36.75 +
     * 0.5, which becomes 37.
     */
    public int dp(int value) { return (int) (value * ((MainActivity) activityOrCornerPaths).getResources().getDisplayMetrics().density + 0.5f); }

    public List<File> listFrameFiles() {
        // listFiles returns null when the folder is missing or cannot be read, and the method then
        // returns an empty list.
        File[] files = ((File) previewDirOrPointF).listFiles();
        List<File> frames;
        if (files != null) {
            ArrayList<File> pngFiles = new ArrayList<>();
            for (File file : files) {
                if (file.isFile()) {
                    String name = file.getName();
                    // Only regular files whose extension is exactly lower-case "png" count. A name
                    // without a dot gives "" and is skipped.
                    if (StringsKt.substringAfterLast(name, '.', "").equals("png")) {
                        pngFiles.add(file);
                    }
                }
            }
            frames = CollectionsKt.sortedWith(pngFiles, new ColorSorter(9));
        } else {
            frames = null;
        }
        return frames == null ? CollectionsKt.emptyList() : frames;
    }

    public ImageButton makeIconButton(int icon, String description, Function0 action) {
        MainActivity activity = (MainActivity) activityOrCornerPaths;
        ImageButton button = new ImageButton(activity);
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(0xFF67717D));
        button.setContentDescription(description);
        button.setPadding(dp(14), dp(14), dp(14), dp(14));
        TypedArray array = activity.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        // The array is recycled only after the drawable has been read from it.
        button.setBackground(array.getDrawable(0));
        array.recycle(); button.setOnClickListener(new ClickAction(5, action)); return button;
    }

    public TextView makeLabel(String text, float size, boolean bold) {
        MainActivity activity = (MainActivity) activityOrCornerPaths;
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(bold ? 0xFF202329 : 0xFF67717D);
        // Bold maps to weight 600 and plain to 400, so only bold picks the semibold font. A font
        // that fails to load throws instead of falling back.
        Typeface typeface = ResourcesCompat.getFont(activity, (bold ? 600 : 400) >= 500 ? R.font.inter_semibold : R.font.inter_regular);
        if (typeface == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        label.setTypeface(typeface);
        label.setGravity(Gravity.CENTER_VERTICAL);
        return label;
    }

    public void logMessage(String message) {
        if (!((MainActivity) activityOrCornerPaths).isDestroyed()) {
            message.toString();
        }
    }

    public boolean pathOverlapsCorner(Path edgePath, int index) {
        Path cornerPath = (Path) dialogOrCornerPath;
        // This path buffer is reused, so it is cleared before the corner is drawn into it.
        cornerPath.reset();
        ((ShapePath[]) activityOrCornerPaths)[index].applyToPath(((Matrix[]) firstCallbackOrCornerTransforms)[index], cornerPath);
        RectF bounds = new RectF();
        edgePath.computeBounds(bounds, true);
        cornerPath.computeBounds(bounds, true);
        // INTERSECT replaces edgePath with the overlap, so after this call the caller's edge path
        // holds only the overlapping part.
        edgePath.op(cornerPath, Path.Op.INTERSECT);
        edgePath.computeBounds(bounds, true);
        return !bounds.isEmpty() || bounds.width() > 1.0F && bounds.height() > 1.0F;
    }

    public void updatePreviewState() {
        int count = listFrameFiles().size();
        ImageButton previewButton = (ImageButton) previewButtonOrEdgePath;
        // With 3 frames the description reads "Снять ракурс для PDF. В подборке: 3"; with none, no
        // count is added.
        previewButton.setContentDescription(new StringBuilder("Снять ракурс для PDF").append(count == 0 ? "" : ". В подборке: " + count).toString());
        previewButton.setColorFilter(count == 0 ? 0xFF67717D : 0xFF6D36D9);
        // While an export runs, the button is disabled and dimmed to 45% opacity.
        previewButton.setEnabled(!exportingOrCheckIntersection);
        previewButton.setAlpha(exportingOrCheckIntersection ? 0.45f : 1f);
        TooltipCompat.setTooltipText(previewButton, "Снять ракурс для PDF");
        previewButton.setOnLongClickListener(new LongClickHandler(2, this));
    }

    public void updateFrameToggle() {
        MainActivity activity = (MainActivity) activityOrCornerPaths;
        ImageButton toggle = activity.findViewById(R.id.preview_pdf_frame_toggle);
        toggle.setSelected(((SharedPreferences) prefsOrBoundsPath).getBoolean(PREF_FRAME_VISIBLE, false));
        toggle.setColorFilter(toggle.isSelected() ? 0xFF6D36D9 : 0xFF67717D);
        PreviewPdfFrameView frameView = activity.findViewById(R.id.preview_pdf_frame);
        // The frame overlay shows only when the toggle itself is visible and the stored flag is
        // true.
        frameView.setVisibility(toggle.getVisibility() != View.VISIBLE || !frameView.prefs.getBoolean(PREF_FRAME_VISIBLE, false) ? View.GONE : View.VISIBLE);
        frameView.invalidate();
    }

    public void showFrameDialog() {
        MainActivity activity = (MainActivity) activityOrCornerPaths;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog previous = (Dialog) dialogOrCornerPath;
        // Any earlier dialog is dismissed, so at most one frame dialog is open; the field then
        // holds the new one.
        if (previous != null) previous.dismiss();
        List<File> frames = listFrameFiles();
        Dialog dialog = new Dialog(activity);
        dialogOrCornerPath = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(makeRoundedBackground(0xFFFFFFFF, 12));
        root.setPadding(dp(16), dp(8), dp(16), dp(12));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(makeLabel("Кадры для PDF · " + frames.size(), 16.0F, true), new LinearLayout.LayoutParams(0, dp(48), 1f));
        header.addView(makeIconButton(R.drawable.ic_converter_close, "Вернуться к модели", new DismissDialogAction2(dialog, 1)), new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);
        LinearLayout modelView = new LinearLayout(activity);
        modelView.setOrientation(LinearLayout.VERTICAL);
        ScrollView modelViewsCard = new ScrollView(activity);
        modelViewsCard.addView(modelView);
        root.addView(modelViewsCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout settingsRow = new LinearLayout(activity);
        settingsRow.setGravity(Gravity.CENTER_VERTICAL);
        // Replaced below by the thumbnail refresh once the frame cards exist.
        Ref.ObjectRef<Function0> refreshThumbnails = new Ref.ObjectRef<>();
        // The paper buttons and the spinner capture this reference now and call whatever it holds
        // at click time, not this placeholder.
        refreshThumbnails.element = new InitTask(1);
        ArrayList<AppCompatButton> paperButtons = new ArrayList<>();
        for (PaperSize size : PaperSize.entries) {
            AppCompatButton button = makeDialogButton(size.name(), false, new DialogActionTask(this, size, refreshThumbnails, paperButtons, 3));
            paperButtons.add(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(52), dp(48));
            params.setMarginEnd(dp(4));
            settingsRow.addView(button, params);
        }
        highlightPaperButtons(paperButtons, this);
        Spinner spinner = new Spinner(activity);
        spinner.setContentDescription("Ориентация листов PDF");
        spinner.setAdapter(new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                ArraysKt.asList(new String[]{"Авто", "Книжная", "Альбомная"})));
        // The spinner position is the Orientation ordinal, so these labels must stay in the same
        // order as Orientation.entries.
        spinner.setSelection(((Orientation) orientationOrScratch).ordinal());
        spinner.setOnItemSelectedListener(new OrientationSelectListener(this, refreshThumbnails));
        settingsRow.addView(spinner, new LinearLayout.LayoutParams(0, dp(48), 1f));
        modelView.addView(settingsRow);
        LinearLayout cardView = new LinearLayout(activity);
        cardView.setOrientation(LinearLayout.HORIZONTAL);
        ArrayList<Object> thumbnailResources = new ArrayList<>();
        ArrayList<Pair<File, ImageView>> frameViews = new ArrayList<>();
        int index = 0;
        for (File frame : frames) {
            index++;
            FrameLayout card = new FrameLayout(activity);
            card.setBackground(makeRoundedBackground(0xFFF4F5F7, 8));

            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("Настроить обрезку ракурса " + index);
            image.setFocusable(true);
            image.setOnClickListener(new app.viewer.ActionClickListener(this, 10, frame));
            frameViews.add(new Pair<>(frame, image));
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            imageParams.setMargins(dp(6), dp(6), dp(6), dp(24));
            card.addView(image, imageParams);

            TextView numberView = makeLabel(String.valueOf(index), 12.0F, false);
            card.addView(numberView, new FrameLayout.LayoutParams(dp(32), dp(24), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

            ImageButton deleteButton = makeIconButton(R.drawable.ic_inspector_delete, "Удалить ракурс " + index, new DragCommand(frame, 15, this));
            deleteButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x226F32D2), makeRoundedBackground(0xFFFFFFFF, 8), null));
            card.addView(deleteButton, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(144), dp(144));
            cardParams.setMarginEnd(dp(8));
            cardView.addView(card, cardParams);
        }

        // This runs once now to fill the thumbnails, and again from the paper and orientation
        // controls. thumbnailResources is handed on to the dismiss handler.
        Function0 attachedFrame = new DialogCallbackAction(thumbnailResources, frameViews, this, 5);
        refreshThumbnails.element = attachedFrame;
        attachedFrame.invoke();
        // With no frames, a hint takes the place of the cards, and Save is disabled below.
        if (frames.isEmpty()) cardView.addView(makeLabel("Добавьте ракурс модели", 14.0F, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(100)));
        HorizontalScrollView cardScroll = new HorizontalScrollView(activity);
        cardScroll.setHorizontalScrollBarEnabled(false);
        cardScroll.addView(cardView);
        LinearLayout.LayoutParams cardScrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardScrollParams.topMargin = dp(12); cardScrollParams.bottomMargin = dp(8);
        modelView.addView(cardScroll, cardScrollParams);
        LinearLayout actions = new LinearLayout(activity);
        AppCompatButton add = makeDialogButton("Ещё ракурс", false, new DismissDialogAction2(dialog, 0));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(0, dp(48), 1f);
        addParams.setMarginEnd(dp(8));
        actions.addView(add, addParams);
        AppCompatButton save = makeDialogButton("Сохранить PDF", true, new DialogCallbackAction(this, frames, dialog, 6));
        save.setEnabled(!frames.isEmpty());
        actions.addView(save, new LinearLayout.LayoutParams(0, dp(48), 1f));
        root.addView(actions);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(new DismissHandler(thumbnailResources, this, dialog, 1));
        dialog.show();
        Rect displayFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        // The width is the visible display width minus 24dp, capped at 640dp. For example, 1080 px
        // at density 3 gives min(1008, 1920) = 1008 px.
        int dialogWidth = Math.min(displayFrame.width() - dp(24), dp(640));
        // The height limit is the visible height minus 24dp, but never below 180dp.
        int maxDialogHeight = Math.max(displayFrame.height() - dp(24), dp(180));
        // The root is measured at the final width, so the window can wrap its content height up to
        // the limit.
        root.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(maxDialogHeight, View.MeasureSpec.AT_MOST));
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) dialogWindow.setLayout(dialogWidth, Math.min(root.getMeasuredHeight(), maxDialogHeight));
    }

    public AppCompatButton makeDialogButton(String text, boolean primary, Function0 action) {
        MainActivity activity = (MainActivity) activityOrCornerPaths;
        AppCompatButton button = new AppCompatButton(activity, null);
        button.setText(text); button.setTextSize(13.0F); button.setAllCaps(false);
        Typeface typeface = ResourcesCompat.getFont(activity, R.font.inter_semibold);
        if (typeface == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        button.setTypeface(typeface);
        // Both minimum widths are cleared so short labels fit the 52dp paper buttons.
        button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(8), 0, dp(8), 0);
        // The tint is cleared so the rounded background shows its own colour.
        button.setBackgroundTintList(null);
        button.setBackground(makeRoundedBackground(primary ? 0xFF202329 : 0xFFF4F5F7, 8));
        button.setTextColor(primary ? Color.WHITE : 0xFF202329); button.setStateListAnimator(null); button.setOnClickListener(new ClickAction(6, action)); return button;
    }

    // Sets up the corner/edge buffers used by calculatePath.
    public PdfPreviewPanel() {
        activityOrCornerPaths = new ShapePath[4];
        firstCallbackOrCornerTransforms = new Matrix[4];
        secondCallbackOrEdgeTransforms = new Matrix[4];
        previewDirOrPointF = new PointF();
        exportFileOrOverlappedEdgePath = new Path();
        prefsOrBoundsPath = new Path();
        paperSizeOrShapePath = new ShapePath();
        orientationOrScratch = new float[2];
        pdfLauncherOrScratch = new float[2];
        previewButtonOrEdgePath = new Path();
        dialogOrCornerPath = new Path();
        // In the buffer role the corner-overlap check starts switched on.
        exportingOrCheckIntersection = true;
        for (int index = 0; index < 4; index++) {
            ((ShapePath[]) activityOrCornerPaths)[index] = new ShapePath();
            ((Matrix[]) firstCallbackOrCornerTransforms)[index] = new Matrix();
            ((Matrix[]) secondCallbackOrEdgeTransforms)[index] = new Matrix();
        }
    }
}
