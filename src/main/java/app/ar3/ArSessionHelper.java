package app.ar3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.example.bim_inspector.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.content.QrCodes;
import app.license.LicenseManager;
import kotlin.Pair;

/** Static helpers shared by the screens: layout, dialogs, PDF, BIM classification, plan maths. */
public final class ArSessionHelper {

    private ArSessionHelper() {
    }

    // ---------------------------------------------------------------------------------------
    // Layout and fonts
    // ---------------------------------------------------------------------------------------

    /** Widest the main content column may get on tablets and in landscape. */
    private static final int MAX_CONTENT_WIDTH_DP = 720;

    /**
     * Caps a width measure spec at 720dp. A spec within the cap is returned unchanged; a wider
     * one keeps its mode with the capped size; an unspecified one becomes AT_MOST the cap.
     */
    public static int clampWidth(Context context, int widthSpec) {
        int max = Math.round(MAX_CONTENT_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        int mode = View.MeasureSpec.getMode(widthSpec);
        if (mode == View.MeasureSpec.UNSPECIFIED) {
            return View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST);
        }
        return View.MeasureSpec.getSize(widthSpec) <= max ? widthSpec : View.MeasureSpec.makeMeasureSpec(max, mode);
    }

    /**
     * Inter for a CSS-style weight: 700+ bold, 600 semibold, 500 medium, anything lower regular.
     * Without the font resource the system sans-serif of the same weight is used.
     */
    public static Typeface typefaceForWeight(Context context, int weight) {
        int font = weight >= 700 ? R.font.inter_bold
                : weight >= 600 ? R.font.inter_semibold
                : weight >= 500 ? R.font.inter_medium
                : R.font.inter_regular;
        Typeface typeface = null;
        try {
            typeface = ResourcesCompat.getFont(context, font);
        } catch (RuntimeException e) {
            // Missing or unreadable font resource: fall through to the system font.
        }
        if (typeface != null) {
            return typeface;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(Typeface.SANS_SERIF, weight, false);
        }
        return Typeface.create(Typeface.SANS_SERIF, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** The label with a "PRO" badge appended, unless the licence already gives PRO access. */
    public static CharSequence withProBadge(Context context, String label) {
        if (new LicenseManager(context).getLicenseStatus().getHasProAccess()) {
            return label;
        }
        SpannableString badged = new SpannableString(label.concat("  PRO"));
        badged.setSpan(new TypeBadgeSpan(context, "PRO", 10.0f), badged.length() - 3, badged.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return badged;
    }

    // ---------------------------------------------------------------------------------------
    // Messages and links
    // ---------------------------------------------------------------------------------------

    /** A sheet with a title, a message and a "Закрыть" button. */
    public static void showErrorDialog(Activity activity, String title, String message) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        InfoSheetDialog sheet = new InfoSheetDialog(activity, title, R.drawable.ic_inspector_info);
        sheet.addText(message);
        sheet.showStatus("Закрыть");
        sheet.show();
    }

    /**
     * Content column for an ArPanel: a title and a message, 24dp padding. Callers append their
     * buttons and pass the column to ArPanel.setContent.
     */
    public static ViewGroup createPanelContent(Activity activity, String title, String message) {
        int pad = dp(activity, 24);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(22.0f);
        titleView.setTextColor(0xFF202329);
        titleView.setTypeface(typefaceForWeight(activity, 600));
        column.addView(titleView);
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextSize(15.0f);
        messageView.setTextColor(Color.rgb(66, 83, 104));
        messageView.setTypeface(typefaceForWeight(activity, 400));
        messageView.setPadding(0, dp(activity, 16), 0, dp(activity, 20));
        column.addView(messageView);
        return column;
    }

    /**
     * Opens an http(s) address in the browser. Any other text, or a device without a browser,
     * shows the message sheet with the text instead.
     */
    public static void openInBrowser(Activity activity, String message, String url) {
        String scheme = Uri.parse(url).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            } catch (ActivityNotFoundException e) {
                // No browser: show the address below.
            }
        }
        showErrorDialog(activity, message, url);
    }

    private static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    // ---------------------------------------------------------------------------------------
    // PDF frames and QR sheets
    // ---------------------------------------------------------------------------------------

    private static final float POINTS_PER_MM = 72f / 25.4f;

    /** Whether a page for an image of this size is landscape. AUTO follows the image. */
    private static boolean isLandscape(Orientation orientation, int width, int height) {
        return orientation == Orientation.LANDSCAPE || (orientation == Orientation.AUTO && width > height);
    }

    /**
     * The largest rectangle of the page's aspect ratio inside a width x height image. The crop
     * position (0..1 per axis, 0.5 = centred) places it within the spare room.
     */
    public static Rect computeCropRect(int width, int height, PaperSetup setup, Crop crop) {
        boolean landscape = isLandscape(setup.orientation, width, height);
        float pageW = landscape ? setup.paper.heightMm : setup.paper.widthMm;
        float pageH = landscape ? setup.paper.widthMm : setup.paper.heightMm;
        float aspect = pageW / pageH;
        int cropW = width;
        int cropH = Math.round(width / aspect);
        if (cropH > height) {
            cropH = height;
            cropW = Math.round(height * aspect);
        }
        cropW = Math.max(1, Math.min(width, cropW));
        cropH = Math.max(1, Math.min(height, cropH));
        int left = Math.round((width - cropW) * Math.max(0f, Math.min(1f, crop.cropX)));
        int top = Math.round((height - cropH) * Math.max(0f, Math.min(1f, crop.cropY)));
        return new Rect(left, top, left + cropW, top + cropH);
    }

    /**
     * One page per frame image: the crop of each frame (crops are matched by index; a missing one
     * is centred) fills a page of the chosen paper. The stream is written but not closed.
     */
    public static void writePdf(OutputStream out, List<File> files, PaperSetup setup, List<Crop> crops) throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            for (int i = 0; i < files.size(); i++) {
                Crop crop = i < crops.size() ? crops.get(i) : new Crop();
                addFramePage(document, files.get(i), setup, crop, i + 1);
            }
            document.writeTo(out);
        } finally {
            document.close();
        }
    }

    private static void addFramePage(PdfDocument document, File file, PaperSetup setup, Crop crop, int number) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IOException("Не удалось прочитать кадр " + file.getName());
        }
        try {
            boolean landscape = isLandscape(setup.orientation, bitmap.getWidth(), bitmap.getHeight());
            int pageW = Math.round((landscape ? setup.paper.heightMm : setup.paper.widthMm) * POINTS_PER_MM);
            int pageH = Math.round((landscape ? setup.paper.widthMm : setup.paper.heightMm) * POINTS_PER_MM);
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(pageW, pageH, number).create());
            Rect source = computeCropRect(bitmap.getWidth(), bitmap.getHeight(), setup, crop);
            page.getCanvas().drawBitmap(bitmap, source, new RectF(0, 0, pageW, pageH), new Paint(Paint.FILTER_BITMAP_FLAG));
            document.finishPage(page);
        } finally {
            bitmap.recycle();
        }
    }

    private static final float A4_WIDTH_MM = 210f;
    private static final float A4_HEIGHT_MM = 297f;
    private static final float QR_SIDE_MM = 100f;

    /**
     * QR marker sheets on A4: two markers per page, each a 100 x 100 mm code (with the logo in the
     * centre) captioned with its id and coordinates. The stream is written but not closed.
     */
    public static void writeQrPdf(OutputStream out, List<Marker2> markers, Bitmap logo) throws IOException {
        int pageW = Math.round(A4_WIDTH_MM * POINTS_PER_MM);
        int pageH = Math.round(A4_HEIGHT_MM * POINTS_PER_MM);
        PdfDocument document = new PdfDocument();
        try {
            for (int first = 0; first < markers.size(); first += 2) {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(pageW, pageH, first / 2 + 1).create());
                ArrayList<Bitmap> codes = new ArrayList<>(2);
                for (int slot = 0; slot < 2 && first + slot < markers.size(); slot++) {
                    codes.add(drawQrMarker(page.getCanvas(), markers.get(first + slot), logo, pageW, pageH / 2f * slot, pageH / 2f));
                }
                // The page is rendered in finishPage, so its bitmaps are recycled only afterwards.
                document.finishPage(page);
                for (Bitmap code : codes) {
                    code.recycle();
                }
            }
            document.writeTo(out);
        } finally {
            document.close();
        }
    }

    /**
     * Draws one marker centred in the slot that starts at top and is slotHeight tall. Returns the
     * QR bitmap, which must stay valid until the page is finished.
     */
    private static Bitmap drawQrMarker(Canvas canvas, Marker2 marker, Bitmap logo, float pageW, float top, float slotHeight) {
        Bitmap qr = QrCodes.renderQrCode(QrCodes.buildQrData(marker.id, marker.x, marker.y, marker.z), logo);
        if (qr == null) {
            throw new IllegalStateException("Не удалось создать QR-код для маркера " + marker.id);
        }
        float side = QR_SIDE_MM * POINTS_PER_MM;
        float captionHeight = 40f;
        float left = (pageW - side) / 2f;
        float qrTop = top + (slotHeight - side - captionHeight) / 2f;
        // No bitmap filtering, so the modules stay sharp when scaled up.
        canvas.drawBitmap(qr, null, new RectF(left, qrTop, left + side, qrTop + side), new Paint());
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(0xFF202329);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(14f);
        canvas.drawText(marker.id, pageW / 2f, qrTop + side + 18f, text);
        text.setTypeface(Typeface.DEFAULT);
        text.setTextSize(10f);
        String coordinates = String.format(Locale.US, "X %.3f · Y %.3f · Z %.3f м", marker.x, marker.y, marker.z);
        canvas.drawText(coordinates, pageW / 2f, qrTop + side + 34f, text);
        return qr;
    }

    /**
     * Model (GLB) coordinates to the marker's CAD ones: x east, y up, z toward the viewer become
     * X east, Y north (-z), Z up (y).
     */
    public static float[] convertCoordinates(float[] model) {
        return new float[]{model[0], -model[2], model[1]};
    }

    // ---------------------------------------------------------------------------------------
    // BIM grouping and classification
    // ---------------------------------------------------------------------------------------

    /** Lowercase "type layer name", the text the keyword checks search. */
    public static String searchText(String type, String layer, String name) {
        return (type + " " + layer + " " + name).toLowerCase(Locale.ROOT);
    }

    private static final Pattern LAYER_SEPARATOR = Pattern.compile("\\s*[/\\\\>|]\\s*");

    /**
     * Splits a layer name that already spells a tree path ("Корпус 1 / Этаж 2 / Стены") into its
     * segments. Returns null for a plain layer name (fewer than two segments).
     */
    public static List<String> matchLayer(String layerName) {
        ArrayList<String> segments = new ArrayList<>();
        for (String part : LAYER_SEPARATOR.split(layerName.trim())) {
            if (!part.isEmpty()) {
                segments.add(part);
            }
        }
        return segments.size() >= 2 ? segments : null;
    }

    /** IFC distribution (MEP) types, without the "ifc" prefix, and their group names. */
    private static final Map<String, String> MEP_GROUPS = new HashMap<>();

    static {
        String[][] groups = {
                {"pipesegment", "Трубы"}, {"pipefitting", "Трубы"}, {"valve", "Трубы"}, {"pump", "Трубы"},
                {"tank", "Трубы"}, {"sanitaryterminal", "Сантехника"}, {"wasteterminal", "Сантехника"},
                {"ductsegment", "Воздуховоды"}, {"ductfitting", "Воздуховоды"}, {"airterminal", "Воздуховоды"},
                {"damper", "Воздуховоды"}, {"fan", "Воздуховоды"},
                {"cablecarriersegment", "Кабельные лотки"}, {"cablecarrierfitting", "Кабельные лотки"},
                {"cablesegment", "Электрика"}, {"cablefitting", "Электрика"}, {"electricappliance", "Электрика"},
                {"lightfixture", "Электрика"}, {"outlet", "Электрика"}, {"switchingdevice", "Электрика"},
        };
        for (String[] group : groups) {
            MEP_GROUPS.put(group[0], group[1]);
        }
    }

    /**
     * The engineering-system group an element is bound to, taken from the IFC type at the end of
     * its type label ("pipe IfcPipeSegment" gives "Трубы"). Other IFC flow and distribution types
     * give "Инженерные системы"; everything else null.
     */
    public static String boundKey(String type, String layer, String name) {
        String[] tokens = type.trim().split("\\s+");
        String ifc = tokens[tokens.length - 1].toLowerCase(Locale.ROOT);
        if (!ifc.startsWith("ifc")) {
            return null;
        }
        ifc = ifc.substring(3);
        if (ifc.endsWith("type")) {
            ifc = ifc.substring(0, ifc.length() - 4);
        }
        String group = MEP_GROUPS.get(ifc);
        if (group == null && (ifc.startsWith("flow") || ifc.startsWith("distribution"))) {
            group = "Инженерные системы";
        }
        return group;
    }

    public static boolean isDoor(String type, String layer, String name) {
        String text = searchText(type, layer, name);
        return text.contains("door") || text.contains("двер");
    }

    /** A stair flight or landing; railings and handrails of a stair do not count. */
    public static boolean isStair(String type, String layer, String name) {
        String text = searchText(type, layer, name);
        boolean stair = text.contains("stair") || text.contains("лестниц");
        boolean railing = text.contains("railing") || text.contains("handrail")
                || text.contains("огражден") || text.contains("перил") || text.contains("поручн");
        return stair && !railing;
    }

    private static final Pattern[] LEVEL_PATTERNS = {
            // "Level 2", "этаж 3", "Уровень -1", "эт. 2", "Storey 01"
            Pattern.compile("(?<!\\p{L})(?:level|storey|story|floor|этаж|уровень|эт\\.?)(?:\\s+(-)|[\\s№#:_-]*)(\\d{1,3})(?!\\d)"),
            // "2 этаж", "3-й этаж", "1st floor"
            Pattern.compile("(?<![\\d.,])(-?)(\\d{1,3})\\s*-?\\s*(?:й|ый|ой|ий|st|nd|rd|th)?\\s*(?:этаж|level|floor|уровень)"),
            // "L02", "Lvl 3"
            Pattern.compile("(?<![\\p{L}\\d])(?:lvl|l)(?:\\s+(-)|[\\s_-]*)(\\d{1,3})(?!\\d)"),
    };

    /** The storey a text names, as "L<number>" ("Этаж 02" and "2-й этаж" both give "L2"), or null. */
    public static String levelKey(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (Pattern pattern : LEVEL_PATTERNS) {
            Matcher matcher = pattern.matcher(lower);
            if (matcher.find()) {
                // Group 1 is the sign: a minus after a space ("Уровень -1"), not a joining hyphen
                // ("Level-2").
                int number = Integer.parseInt(matcher.group(2));
                return "L" + ("-".equals(matcher.group(1)) ? -number : number);
            }
        }
        return null;
    }

    /**
     * Layer-panel rows in tree order (each row before its children, siblings in first-seen
     * order). An element sits under its layer path (matchLayer, else the layer name), under its
     * container's path plus its own layer when parents[i] >= 0, and one level deeper in its bound
     * group when it has one. own holds the mesh indices placed exactly on a row, subtree those
     * on it or below.
     */
    public static ArrayList<ElementLayerRow> buildHierarchy(List<String> layers, int[] parents, List<String> boundKeys) {
        List<List<String>> paths = new ArrayList<>(Collections.nCopies(layers.size(), (List<String>) null));
        LayerNode root = new LayerNode(Collections.<String>emptyList());
        for (int i = 0; i < layers.size(); i++) {
            root.add(elementPath(i, layers, parents, boundKeys, paths), 0, i);
        }
        ArrayList<ElementLayerRow> rows = new ArrayList<>();
        for (LayerNode child : root.children.values()) {
            child.collect(rows);
        }
        return rows;
    }

    /** Marks an element whose path is being built, to detect parent cycles. */
    private static final List<String> IN_PROGRESS = new ArrayList<>();

    private static List<String> elementPath(int i, List<String> layers, int[] parents, List<String> boundKeys,
                                            List<List<String>> paths) {
        List<String> known = paths.get(i);
        if (known != null && known != IN_PROGRESS) {
            return known;
        }
        String layer = layers.get(i);
        int parent = parents[i];
        ArrayList<String> path;
        paths.set(i, IN_PROGRESS);
        // A parent still in progress means a cycle; the element then goes under its own layer.
        if (parent >= 0 && parent < layers.size() && paths.get(parent) != IN_PROGRESS) {
            path = new ArrayList<>(elementPath(parent, layers, parents, boundKeys, paths));
            appendSegment(path, layer);
        } else {
            List<String> matched = matchLayer(layer);
            path = matched != null ? new ArrayList<>(matched) : new ArrayList<>(Collections.singletonList(layer));
        }
        String bound = boundKeys.get(i);
        if (bound != null) {
            appendSegment(path, bound);
        }
        paths.set(i, path);
        return path;
    }

    private static void appendSegment(ArrayList<String> path, String segment) {
        if (path.isEmpty() || !path.get(path.size() - 1).equals(segment)) {
            path.add(segment);
        }
    }

    /** Tree node used while building the hierarchy. */
    private static final class LayerNode {
        final List<String> path;
        final LinkedHashSet<Integer> own = new LinkedHashSet<>();
        final LinkedHashSet<Integer> subtree = new LinkedHashSet<>();
        final LinkedHashMap<String, LayerNode> children = new LinkedHashMap<>();

        LayerNode(List<String> path) {
            this.path = path;
        }

        void add(List<String> elementPath, int depth, int index) {
            if (depth > 0) {
                subtree.add(index);
            }
            if (depth == elementPath.size()) {
                own.add(index);
                return;
            }
            String segment = elementPath.get(depth);
            LayerNode child = children.get(segment);
            if (child == null) {
                child = new LayerNode(new ArrayList<>(elementPath.subList(0, depth + 1)));
                children.put(segment, child);
            }
            child.add(elementPath, depth + 1, index);
        }

        void collect(List<ElementLayerRow> rows) {
            rows.add(new ElementLayerRow(path, own, subtree));
            for (LayerNode child : children.values()) {
                child.collect(rows);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Box geometry (boxes are min x, y, z then max x, y, z)
    // ---------------------------------------------------------------------------------------

    /**
     * Whether inner lies inside outer grown by tolerance on every side. A negative tolerance
     * shrinks outer, so inner must then stay strictly inside.
     */
    public static boolean containsBox(double[] outer, double[] inner, double tolerance) {
        for (int axis = 0; axis < 3; axis++) {
            if (inner[axis] < outer[axis] - tolerance || inner[axis + 3] > outer[axis + 3] + tolerance) {
                return false;
            }
        }
        return true;
    }

    /** Whether the ray origin + t * direction meets the box for some t in 0..maxDistance. */
    public static boolean rayHitsBox(double[] origin, double[] direction, double[] box, double maxDistance) {
        double enter = 0.0;
        double exit = maxDistance;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(direction[axis]) < 1e-15) {
                if (origin[axis] < box[axis] || origin[axis] > box[axis + 3]) {
                    return false;
                }
                continue;
            }
            double t0 = (box[axis] - origin[axis]) / direction[axis];
            double t1 = (box[axis + 3] - origin[axis]) / direction[axis];
            enter = Math.max(enter, Math.min(t0, t1));
            exit = Math.min(exit, Math.max(t0, t1));
        }
        return enter <= exit;
    }

    // ---------------------------------------------------------------------------------------
    // Colours by element type
    // ---------------------------------------------------------------------------------------

    /** Keywords in the lowercase type, first match wins, with their RGBA colour. */
    private static final Object[][] TYPE_COLORS = {
            {new String[]{"glass", "glaz", "window", "стекл", "окн"}, new float[]{0.63f, 0.79f, 0.84f, 0.5f}},
            {new String[]{"door", "двер"}, new float[]{0.64f, 0.46f, 0.29f, 1f}},
            {new String[]{"rebar", "reinforc", "арматур"}, new float[]{0.80f, 0.33f, 0.20f, 1f}},
            {new String[]{"wall", "стен"}, new float[]{0.86f, 0.85f, 0.82f, 1f}},
            {new String[]{"column", "колон"}, new float[]{0.62f, 0.66f, 0.72f, 1f}},
            {new String[]{"beam", "member", "балк"}, new float[]{0.55f, 0.60f, 0.68f, 1f}},
            {new String[]{"foundation", "footing", "pile", "фундамент"}, new float[]{0.55f, 0.53f, 0.50f, 1f}},
            {new String[]{"slab", "floor", "plate", "плит", "перекрыт"}, new float[]{0.74f, 0.75f, 0.73f, 1f}},
            {new String[]{"roof", "covering", "кровл", "крыш"}, new float[]{0.38f, 0.41f, 0.44f, 1f}},
            {new String[]{"stair", "ramp", "railing", "лестниц"}, new float[]{0.80f, 0.72f, 0.56f, 1f}},
            {new String[]{"pipe", "valve", "pump", "sanitary", "труб"}, new float[]{0.20f, 0.55f, 0.85f, 1f}},
            {new String[]{"duct", "airterminal", "fan", "воздуховод"}, new float[]{0.45f, 0.75f, 0.55f, 1f}},
            {new String[]{"cable", "electr", "light", "кабел", "электр"}, new float[]{0.95f, 0.70f, 0.15f, 1f}},
            {new String[]{"insulation", "утепл", "изоляц"}, new float[]{0.87f, 0.83f, 0.67f, 1f}},
            {new String[]{"steel", "metal", "метал"}, new float[]{0.62f, 0.66f, 0.70f, 1f}},
            {new String[]{"wood", "timber", "дерев"}, new float[]{0.64f, 0.46f, 0.29f, 1f}},
            {new String[]{"concrete", "бетон"}, new float[]{0.74f, 0.75f, 0.73f, 1f}},
    };

    private static final float[] DEFAULT_TYPE_COLOR = {0.78f, 0.78f, 0.78f, 1f};

    /** RGBA colour (0..1) of an element type. A fresh array on every call. */
    public static float[] colorForType(String type) {
        String lower = type.toLowerCase(Locale.ROOT);
        for (Object[] entry : TYPE_COLORS) {
            for (String keyword : (String[]) entry[0]) {
                if (lower.contains(keyword)) {
                    return ((float[]) entry[1]).clone();
                }
            }
        }
        return DEFAULT_TYPE_COLOR.clone();
    }

    // ---------------------------------------------------------------------------------------
    // 2D plan
    // ---------------------------------------------------------------------------------------

    /**
     * Name of each model axis as the plan shows it (the marker's CAD naming): GLB x is X, GLB y
     * (up) is Z, GLB z is Y with its sign flipped.
     */
    public static final String[] unitLabels = {"X", "Z", "Y"};

    /**
     * Axes of the overview under the plan, chosen so the plan's section axis is visible: a plan
     * from above is shown from the front (the cut is a horizontal line), front and side plans
     * from above.
     */
    public static Axes axesFor(ModelElement projection) {
        if (projection == ModelElement.TOP) {
            return new Axes(ModelElement.FRONT.horizontalAxis, ModelElement.FRONT.verticalAxis, "Вид спереди", 1.0f);
        }
        return new Axes(ModelElement.TOP.horizontalAxis, ModelElement.TOP.verticalAxis, "Вид сверху", 1.0f);
    }

    /** Weld distance for edge end points, in model metres. */
    private static final float WELD = 1e-4f;
    /** Faces meeting at more than 20 degrees form a visible edge. */
    private static final float CREASE_COS = 0.94f;
    /** A turn of 15 degrees or more in the plan makes a corner (cosine of the turn below this). */
    private static final float CORNER_COS = 0.966f;
    /** Edges turning less than about 1 degree continue one straight segment. */
    private static final float STRAIGHT_COS = 0.9998f;

    /**
     * Snap features of faces as the plan shows them: faces are cut at the section plane, and the
     * visible edges (outline, creases, cut lines) are kept. Corners are edge ends where the
     * outline turns; straight runs are merged into one edge; closed rings of 8+ edges that lie on
     * a circle in the plan give a centre and radius. Outside wireframe mode, faces that are
     * almost transparent are skipped, as in MeshIndex.
     */
    public static Features extractFeatures(Iterable<Face> faces, MeasureState state, DisplayMode mode) {
        int h = state.projection.horizontalAxis;
        int v = state.projection.verticalAxis;
        LinkedHashMap<String, float[][]> edges = new LinkedHashMap<>();
        HashMap<String, Integer> uses = new HashMap<>();
        for (Face face : faces) {
            if (mode != DisplayMode.WIREFRAME && ((mode == DisplayMode.COLORS ? face.inspectionColor : face.color) >>> 24) < 3) {
                continue;
            }
            addFaceEdges(face.positions, state.depthAxis(), state.sectionHeight, edges, uses);
        }
        HashMap<String, List<float[][]>> byPoint = new HashMap<>();
        for (Map.Entry<String, float[][]> entry : edges.entrySet()) {
            float[][] edge = entry.getValue();
            // abs: neighbours with opposite winding still count as coplanar.
            boolean crease = edge[3] != null && Math.abs(dot(edge[2], edge[3])) < CREASE_COS;
            if ((uses.get(entry.getKey()) != 2 || crease) && planLength(edge[0], edge[1], h, v) > WELD) {
                link(byPoint, edge);
            }
        }
        ArrayList<float[]> corners = new ArrayList<>();
        for (Map.Entry<String, List<float[][]>> entry : byPoint.entrySet()) {
            List<float[][]> at = entry.getValue();
            float[] point = endAt(at.get(0), entry.getKey());
            if (at.size() != 2 || turnCos(at.get(0), at.get(1), point, h, v) < CORNER_COS) {
                corners.add(point);
            }
        }
        ArrayList<Pair<float[], float[]>> segments = mergeStraightRuns(byPoint, h, v);
        ArrayList<float[]> midpoints = new ArrayList<>();
        for (Pair<float[], float[]> segment : segments) {
            midpoints.add(lerp(segment.getFirst(), segment.getSecond(), 0.5f));
        }
        ArrayList<float[]> centers = new ArrayList<>();
        ArrayList<Float> radii = new ArrayList<>();
        findCircles(byPoint, h, v, centers, radii);
        return new Features(corners, segments, midpoints, centers, radii);
    }

    /**
     * Adds the edges of one triangle, clipped to the side of the section plane away from the
     * viewer. Each edge is stored once under its welded key as {a, b, normal1, normal2}; uses
     * counts the faces that share it.
     */
    private static void addFaceEdges(float[] positions, int depthAxis, float cut, Map<String, float[][]> edges,
                                     Map<String, Integer> uses) {
        ArrayList<float[]> polygon = new ArrayList<>(4);
        boolean clip = Math.abs(cut) <= Float.MAX_VALUE;
        for (int k = 0; k < 3; k++) {
            float[] a = {positions[k * 3], positions[k * 3 + 1], positions[k * 3 + 2]};
            int next = (k + 1) % 3;
            float[] b = {positions[next * 3], positions[next * 3 + 1], positions[next * 3 + 2]};
            boolean aIn = !clip || a[depthAxis] <= cut;
            boolean bIn = !clip || b[depthAxis] <= cut;
            if (aIn) {
                polygon.add(a);
            }
            if (aIn != bIn) {
                polygon.add(lerp(a, b, (cut - a[depthAxis]) / (b[depthAxis] - a[depthAxis])));
            }
        }
        if (polygon.size() < 3) {
            return;
        }
        float[] normal = triangleNormal(positions);
        if (dot(normal, normal) == 0f) {
            return;
        }
        for (int k = 0; k < polygon.size(); k++) {
            float[] a = polygon.get(k);
            float[] b = polygon.get((k + 1) % polygon.size());
            String ka = pointKey(a);
            String kb = pointKey(b);
            if (ka.equals(kb)) {
                continue;
            }
            String key = ka.compareTo(kb) < 0 ? ka + ";" + kb : kb + ";" + ka;
            float[][] edge = edges.get(key);
            if (edge == null) {
                edges.put(key, new float[][]{a, b, normal, null});
            } else if (edge[3] == null) {
                edge[3] = normal;
            }
            Integer count = uses.get(key);
            uses.put(key, count == null ? 1 : count + 1);
        }
    }

    private static void link(Map<String, List<float[][]>> byPoint, float[][] edge) {
        for (int end = 0; end < 2; end++) {
            String key = pointKey(edge[end]);
            List<float[][]> list = byPoint.get(key);
            if (list == null) {
                list = new ArrayList<>(2);
                byPoint.put(key, list);
            }
            list.add(edge);
        }
    }

    /** The end of edge that welds to key. */
    private static float[] endAt(float[][] edge, String key) {
        return pointKey(edge[0]).equals(key) ? edge[0] : edge[1];
    }

    private static float[] otherEnd(float[][] edge, float[] point) {
        return pointKey(edge[0]).equals(pointKey(point)) ? edge[1] : edge[0];
    }

    /** Cosine of the turn from e1 into e2 at their shared point, in the plan: 1 for straight on. */
    private static float turnCos(float[][] e1, float[][] e2, float[] point, int h, int v) {
        float[] a = otherEnd(e1, point);
        float[] b = otherEnd(e2, point);
        float ax = point[h] - a[h], ay = point[v] - a[v];
        float bx = b[h] - point[h], by = b[v] - point[v];
        float lengths = (float) (Math.hypot(ax, ay) * Math.hypot(bx, by));
        return lengths == 0f ? -1f : (ax * bx + ay * by) / lengths;
    }

    /**
     * Visible edges as (start, end) pairs, with runs through straight degree-2 points (turn under
     * about 1 degree) joined into one segment.
     */
    private static ArrayList<Pair<float[], float[]>> mergeStraightRuns(Map<String, List<float[][]>> byPoint, int h, int v) {
        ArrayList<Pair<float[], float[]>> segments = new ArrayList<>();
        Set<float[][]> done = Collections.newSetFromMap(new IdentityHashMap<float[][], Boolean>());
        for (List<float[][]> at : byPoint.values()) {
            for (float[][] edge : at) {
                if (done.add(edge)) {
                    float[] start = extendRun(edge, edge[0], byPoint, done, h, v);
                    float[] end = extendRun(edge, edge[1], byPoint, done, h, v);
                    segments.add(new Pair<>(start, end));
                }
            }
        }
        return segments;
    }

    /** Walks from edge through point while the outline continues straight; returns the last point. */
    private static float[] extendRun(float[][] edge, float[] point, Map<String, List<float[][]>> byPoint,
                                     Set<float[][]> done, int h, int v) {
        float[][] current = edge;
        float[] end = point;
        while (true) {
            List<float[][]> at = byPoint.get(pointKey(end));
            if (at == null || at.size() != 2) {
                return end;
            }
            float[][] next = at.get(0) == current ? at.get(1) : at.get(0);
            if (done.contains(next) || turnCos(current, next, end, h, v) < STRAIGHT_COS) {
                return end;
            }
            done.add(next);
            current = next;
            end = otherEnd(next, end);
        }
    }

    /** Closed rings of at least 8 visible edges whose points lie within 3% of one plan circle. */
    private static void findCircles(Map<String, List<float[][]>> byPoint, int h, int v, List<float[]> centers, List<Float> radii) {
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, List<float[][]>> entry : byPoint.entrySet()) {
            if (seen.contains(entry.getKey()) || entry.getValue().size() != 2) {
                continue;
            }
            List<float[]> ring = walkRing(entry.getKey(), byPoint, seen);
            if (ring != null && ring.size() >= 8) {
                addCircle(ring, h, v, centers, radii);
            }
        }
    }

    /** The points of the ring through start, or null when the chain is not a closed ring. */
    private static List<float[]> walkRing(String start, Map<String, List<float[][]>> byPoint, Set<String> seen) {
        ArrayList<float[]> ring = new ArrayList<>();
        float[][] edge = byPoint.get(start).get(0);
        float[] point = endAt(edge, start);
        String key = start;
        while (seen.add(key)) {
            ring.add(point);
            point = otherEnd(edge, point);
            key = pointKey(point);
            List<float[][]> at = byPoint.get(key);
            if (at == null || at.size() != 2) {
                return null;
            }
            edge = at.get(0) == edge ? at.get(1) : at.get(0);
        }
        return key.equals(start) ? ring : null;
    }

    private static void addCircle(List<float[]> ring, int h, int v, List<float[]> centers, List<Float> radii) {
        float cx = 0f, cy = 0f, depth = 0f;
        int d = 3 - h - v;
        for (float[] p : ring) {
            cx += p[h];
            cy += p[v];
            depth += p[d];
        }
        cx /= ring.size();
        cy /= ring.size();
        float radius = 0f;
        for (float[] p : ring) {
            radius += (float) Math.hypot(p[h] - cx, p[v] - cy);
        }
        radius /= ring.size();
        for (float[] p : ring) {
            if (radius <= WELD || Math.abs(Math.hypot(p[h] - cx, p[v] - cy) - radius) > radius * 0.03f) {
                return;
            }
        }
        float[] center = new float[3];
        center[h] = cx;
        center[v] = cy;
        center[d] = depth / ring.size();
        centers.add(center);
        radii.add(radius);
    }

    private static String pointKey(float[] p) {
        return Math.round(p[0] / WELD) + "," + Math.round(p[1] / WELD) + "," + Math.round(p[2] / WELD);
    }

    private static float[] lerp(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private static float planLength(float[] a, float[] b, int h, int v) {
        return (float) Math.hypot(b[h] - a[h], b[v] - a[v]);
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** Unit normal of the triangle in positions (9 floats); zero for a degenerate one. */
    private static float[] triangleNormal(float[] p) {
        float ux = p[3] - p[0], uy = p[4] - p[1], uz = p[5] - p[2];
        float wx = p[6] - p[0], wy = p[7] - p[1], wz = p[8] - p[2];
        float[] n = {uy * wz - uz * wy, uz * wx - ux * wz, ux * wy - uy * wx};
        float length = (float) Math.sqrt(dot(n, n));
        if (length > 0f) {
            for (int i = 0; i < 3; i++) {
                n[i] /= length;
            }
        }
        return n;
    }

    /** Pointer tolerance of the orthogonal / 45° / perpendicular constraints, in dp. */
    private static final float CONSTRAINT_DP = 12f;

    /**
     * Applies the "Ортогональ, 45° и перпендикуляр" option to a picked point measured from
     * anchor. Corner, centre and midpoint snaps are kept as they are. Otherwise the point moves
     * onto the foot of the perpendicular from anchor to the picked edge, or onto the nearest
     * 0/45/90-degree direction from anchor, when that is within 12dp of the pick. The label names
     * the constraint used, "" when none applied.
     */
    public static HitResult3 resolve(MeasureState state, float[] anchor, HitResult2 hit, boolean orthogonal) {
        boolean pointSnap = hit.snapKind == SnapKind.CORNER || hit.snapKind == SnapKind.CENTER || hit.snapKind == SnapKind.MIDPOINT;
        if (!orthogonal || anchor == null || pointSnap) {
            return new HitResult3(hit, "");
        }
        int h = state.projection.horizontalAxis;
        int v = state.projection.verticalAxis;
        float tolerance = CONSTRAINT_DP * state.density / state.pixelsPerMeter;
        float[] foot = hit.segment == null ? null : perpendicularFoot(anchor, hit.segment, h, v);
        if (foot != null && planLength(foot, hit.point, h, v) <= tolerance) {
            return new HitResult3(movedHit(hit, foot), "Перпендикуляр");
        }
        float dx = hit.point[h] - anchor[h];
        float dy = hit.point[v] - anchor[v];
        if (Math.hypot(dx, dy) <= tolerance) {
            return new HitResult3(hit, "");
        }
        int step = Math.round((float) (Math.atan2(dy, dx) / (Math.PI / 4)));
        float ux = (float) Math.cos(step * Math.PI / 4);
        float uy = (float) Math.sin(step * Math.PI / 4);
        if (Math.abs(dx * uy - dy * ux) > tolerance) {
            return new HitResult3(hit, "");
        }
        float[] point = hit.segment == null ? alongRay(anchor, hit.point, ux, uy, h, v)
                : rayOnSegment(anchor, ux, uy, hit.segment, h, v);
        if (point == null || planLength(point, hit.point, h, v) > tolerance) {
            return new HitResult3(hit, "");
        }
        return new HitResult3(movedHit(hit, point), step % 2 == 0 ? "Ортогонально" : "45°");
    }

    private static HitResult2 movedHit(HitResult2 hit, float[] point) {
        return new HitResult2(point, hit.kind, hit.snapped, hit.segment, hit.section, hit.snapKind);
    }

    /** Foot of the plan perpendicular from p to segment (A at 0..2, B at 3..5), or null off it. */
    private static float[] perpendicularFoot(float[] p, float[] segment, int h, int v) {
        float[] a = {segment[0], segment[1], segment[2]};
        float[] b = {segment[3], segment[4], segment[5]};
        float ex = b[h] - a[h], ey = b[v] - a[v];
        float lengthSq = ex * ex + ey * ey;
        if (lengthSq <= WELD * WELD) {
            return null;
        }
        float t = ((p[h] - a[h]) * ex + (p[v] - a[v]) * ey) / lengthSq;
        return t < 0f || t > 1f ? null : lerp(a, b, t);
    }

    /** The pick projected onto the ray from anchor along (ux, uy); the depth is the pick's. */
    private static float[] alongRay(float[] anchor, float[] pick, float ux, float uy, int h, int v) {
        float t = (pick[h] - anchor[h]) * ux + (pick[v] - anchor[v]) * uy;
        float[] point = pick.clone();
        point[h] = anchor[h] + ux * t;
        point[v] = anchor[v] + uy * t;
        return point;
    }

    /** Where the ray from anchor along (ux, uy) crosses the segment in the plan, or null. */
    private static float[] rayOnSegment(float[] anchor, float ux, float uy, float[] segment, int h, int v) {
        float[] a = {segment[0], segment[1], segment[2]};
        float[] b = {segment[3], segment[4], segment[5]};
        float ex = b[h] - a[h], ey = b[v] - a[v];
        float denominator = ux * ey - uy * ex;
        if (Math.abs(denominator) < 1e-9f) {
            return null;
        }
        float wx = a[h] - anchor[h], wy = a[v] - anchor[v];
        float s = (wx * uy - wy * ux) / denominator;
        float t = (wx * ey - wy * ex) / denominator;
        return s < 0f || s > 1f || t < 0f ? null : lerp(a, b, s);
    }

    // ---------------------------------------------------------------------------------------
    // Numeric text fields
    // ---------------------------------------------------------------------------------------

    /**
     * Cleans a numeric field after an edit. oldText is the text before it; count characters at
     * start were replaced by after new ones, giving newText; cursor is the cursor in newText.
     * Commas become points; only the first point is kept, unless the user just typed one, which
     * then replaces the others; a minus typed into the text toggles the sign, while a text that
     * replaces the whole field (setText, typing over a full selection) keeps its own sign; extra
     * leading zeros go.
     * An emptied field becomes "0", fully selected, so the next key replaces it.
     */
    public static EditState applyNumericEdit(String oldText, String newText, int start, int count, int after, int cursor) {
        int insertEnd = Math.min(newText.length(), start + after);
        String inserted = start >= 0 && start <= insertEnd ? newText.substring(start, insertEnd) : "";
        boolean typedPoint = inserted.indexOf('.') >= 0 || inserted.indexOf(',') >= 0;
        boolean wasNegative = oldText.startsWith("-");
        boolean wholeField = start == 0 && count == oldText.length();
        boolean negative = inserted.indexOf('-') >= 0 && !wholeField ? !wasNegative : newText.startsWith("-");
        StringBuilder digits = new StringBuilder();
        int newCursor = -1;
        boolean pointKept = false;
        for (int i = 0; i < newText.length(); i++) {
            if (i == cursor) {
                newCursor = digits.length();
            }
            char c = newText.charAt(i) == ',' ? '.' : newText.charAt(i);
            boolean insideInsert = i >= start && i < insertEnd;
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (c == '.' && !pointKept && (!typedPoint || insideInsert)) {
                digits.append(c);
                pointKept = true;
            }
        }
        if (newCursor < 0) {
            newCursor = digits.length();
        }
        int zeros = 0;
        while (zeros + 1 < digits.length() && digits.charAt(zeros) == '0' && digits.charAt(zeros + 1) != '.') {
            zeros++;
        }
        digits.delete(0, zeros);
        newCursor = Math.max(0, newCursor - zeros);
        if (digits.length() > 0 && digits.charAt(0) == '.') {
            digits.insert(0, '0');
            newCursor++;
        }
        if (digits.length() == 0 && !negative) {
            return new EditState("0", 0, 1, 0);
        }
        String text = (negative ? "-" : "") + digits;
        int position = Math.min(text.length(), newCursor + (negative ? 1 : 0));
        return new EditState(text, position, position, 4);
    }
}
