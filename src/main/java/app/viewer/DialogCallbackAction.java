/*
 * Runs one of ten dialog and viewer follow-up actions as a no-argument Kotlin function, chosen by
 * the action code and working on three untyped objects stored at construction. Each branch casts
 * first, second and third to the types it needs, so the creator must pass objects that match the
 * chosen code or invoke fails with ClassCastException. Most branches dismiss a dialog and then
 * hand off to a controller, renderer, activity or preference. Branch 3 returns an ARCore anchor or
 * null, and every other branch returns Unit.
 */
package app.viewer;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.ImageView;

import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreference;

import com.example.bim_inspector.MainActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.ResourceExhaustedException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ar.DialogFactory;
import app.ar3.AnchorTracker;
import app.ar3.ArCalloutController;
import app.ar3.CameraSection;
import app.ar3.Crop;
import app.ar3.ElementHierarchy;
import app.ar3.InfoSheetDialog;
import app.ar3.ModelRenderer;
import app.ar3.Orientation;
import app.ar3.PaperSetup;
import app.ar3.PaperSize;
import app.ar3.PreviewSection;
import app.ar3.ViewTask;
import app.ar3.ArSessionHelper;
import app.ifc.ConversionController;
import app.ifc.PendingCleanupTask;
import app.ifc.PendingConversion;
import app.previewpdf.PdfPreviewPanel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class DialogCallbackAction implements Function0 {
    /**
     * Chooses the branch in invoke: codes 0 to 8 each have their own branch, and any other value
     * runs the numeric-input validation branch.
     */
    public final int action;
    public final Object second;
    public final Object third;
    public final Object first;

    /**
     * Stores its arguments in a rotated order, obj as second, comparable as third and the dialog
     * as first, so callers of this constructor pass the dialog last.
     */
    public DialogCallbackAction(Object obj, Comparable comparable, InfoSheetDialog infoSheetDialog, int i) {
        this.action = i;
        this.second = obj;
        this.third = comparable;
        this.first = infoSheetDialog;
    }

    @Override
    public final Object invoke() {
        try {
            int i = this.action;
            Unit unit = Unit.INSTANCE;
            switch (i) {
                case 0:
                    Dialog dialog = (InfoSheetDialog) this.first;
                    MainActivity mainActivity = (MainActivity) this.second;
                    ModelEntry modelEntry = (ModelEntry) this.third;
                    boolean initialized = MainActivity.initialized;
                    // The sheet closes before removal is attempted. Whether removal succeeds or
                    // throws, the finally block refreshes the recent-models list, and a failure
                    // whose message is null shows a generic retry text instead.
                    dialog.dismiss();
                    try {
                        new ModelCache(mainActivity).removeModel(modelEntry);
                    } catch (Exception e2) {
                        int defaultStyle = InfoSheetDialog.ZERO_VALUE;
                        String message = e2.getMessage();
                        ArSessionHelper.showErrorDialog(mainActivity, "Не удалось удалить модель", message == null ? "Попробуйте ещё раз." : message);
                    } finally {
                        mainActivity.refreshRecentModels();
                    }
                    return unit;
                case 1:
                    Dialog dialog2 = (InfoSheetDialog) this.first;
                    ConversionController conversionController = (ConversionController) this.second;
                    PendingConversion pendingConversion = (PendingConversion) this.third;
                    dialog2.dismiss();
                    // The conversion is started by the pending item's name, together with a
                    // cleanup task built from the same pending item.
                    conversionController.startConversion(pendingConversion.name, new PendingCleanupTask(pendingConversion));
                    return unit;
                case 2:
                    ArCalloutController arCalloutController = (ArCalloutController) this.first;
                    ModelRenderer renderer = (ModelRenderer) this.second;
                    Iterable requestedIds = (Set) this.third;
                    // Ignore results for a renderer that has since been replaced
                    if (arCalloutController.viewProvider.invoke() == renderer) {
                        Object previousSelection = renderer.selection;
                        // Drops ids outside 0 to elements.size() - 1, so negative or stale indexes
                        // in the request never reach resolveId.
                        HashSet validIds = new HashSet<>();
                        for (Object obj : requestedIds) {
                            int intValue3 = ((Number) obj).intValue();
                            if (intValue3 >= 0 && intValue3 < renderer.elements.size()) {
                                validIds.add(obj);
                            }
                        }
                        // Each surviving id is mapped through resolveId into a set, so ids that
                        // resolve to the same element count once. This set becomes the new primary
                        // selection.
                        HashSet groupIds = new HashSet<>();
                        for (Number number : (HashSet<Number>) validIds) {
                            groupIds.add(Integer.valueOf(renderer.resolveId(number.intValue())));
                        }
                        renderer.selection = groupIds;
                        // Expands each selected id into its descendants through the hierarchy, or
                        // into just itself when no hierarchy is loaded. Duplicates from
                        // overlapping subtrees are removed by toSet.
                        ArrayList expandedIds = new ArrayList<>();
                        Iterator it = ((Iterable) renderer.selection).iterator();
                        while (it.hasNext()) {
                            int intValue4 = ((Number) it.next()).intValue();
                            ElementHierarchy hierarchy = renderer.hierarchy;
                            CollectionsKt.addAll(expandedIds, hierarchy != null ? hierarchy.descendantsOf(intValue4) : CollectionsKt.listOf(Integer.valueOf(intValue4)));
                        }
                        Set newSelection = CollectionsKt.toSet(expandedIds);
                        // Measured against the old expandedSelection, which is replaced only at
                        // the end, so removed and added ids come from the same prior state.
                        // Example: old {1,2} and new {2,3} give removed {1}.
                        Set removedIds = SetsKt.minus(renderer.expandedSelection, newSelection);
                        Map map = renderer.alphaOverrides;
                        // Works on a copy that is assigned back in one step. After the overrides
                        // of removed ids are dropped, a map with one or zero entries is stored as
                        // a singleton map or an empty map.
                        LinkedHashMap overridesCopy = new LinkedHashMap<>(map);
                        Map overrides = overridesCopy;
                        Collection keySet = overridesCopy.keySet();
                        keySet.removeAll(removedIds);
                        int size = overrides.size();
                        if (size != 0) {
                            if (size == 1) {
                                overrides = MapsKt.toSingletonMap(overrides);
                            }
                        } else {
                            overrides = MapsKt.emptyMap();
                        }
                        renderer.alphaOverrides = overrides;
                        // For each removed id, the mark saved when it was selected is restored,
                        // and its saved entry is cleared. In the example, id 1 is marked again
                        // only if it was marked before.
                        Set markedIds = CollectionsKt.toMutableSet(renderer.markedIds);
                        for (Number number : (Set<Number>) removedIds) {
                            int intValue5 = number.intValue();
                            // Restore the mark the element had before it was selected
                            if (Intrinsics.areEqual(renderer.savedMarks.remove(Integer.valueOf(intValue5)), Boolean.TRUE)) {
                                markedIds.add(Integer.valueOf(intValue5));
                            } else {
                                markedIds.remove(Integer.valueOf(intValue5));
                            }
                        }
                        renderer.markedIds = markedIds;
                        // Ids newly in the selection ({3} in the example) save their current mark,
                        // read from the markedIds just assigned, so a later deselection can
                        // restore it. Ids that stay selected keep their existing saved entry.
                        for (Number number : (Set<Number>) SetsKt.minus(newSelection, renderer.expandedSelection)) {
                            int intValue6 = number.intValue();
                            renderer.savedMarks.put(intValue6, renderer.markedIds.contains(intValue6));
                        }
                        renderer.expandedSelection = newSelection;
                        // In section mode with the selected-only option, an empty selection resets
                        // the section to a new PreviewSection. Otherwise the current state is set
                        // again.
                        if (renderer.sectionMode && renderer.sectionState.selectedOnly) {
                            renderer.setSectionState(newSelection.isEmpty() ? new PreviewSection() : renderer.sectionState);
                        }
                        if (newSelection.isEmpty()) {
                            renderer.isolated = false;
                        }
                        // Camera section settings are reset only when the primary selection goes
                        // from non-empty to empty, not when it was already empty.
                        if (!((Collection) previousSelection).isEmpty() && ((Set) renderer.selection).isEmpty()) {
                            renderer.sectionSettings = new CameraSection();
                        }
                        if (!renderer.sectionMode) {
                            float distance = renderer.sectionSettings.distance;
                            Set expandedSelection = renderer.expandedSelection;
                            Set focus = null;
                            // Outside section mode, the section is applied again at the current
                            // distance. It focuses on the expanded selection only when
                            // focus-on-selection is on and something is selected, and otherwise
                            // focus is null.
                            if (renderer.focusSelection && !expandedSelection.isEmpty()) {
                                focus = expandedSelection;
                            }
                            renderer.setSectionSettings(distance, focus);
                        }
                        // Marks the renderer for redraw and posts a ViewTask to the activity's UI
                        // thread for the view side of the update.
                        renderer.dirty = true;
                        arCalloutController.activity.runOnUiThread(new ViewTask(arCalloutController, 1));
                    }
                    return unit;
                case 3:
                    Session session = (Session) this.first;
                    Pose pose = (Pose) this.second;
                    AnchorTracker anchorTracker = (AnchorTracker) this.third;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    Anchor anchor = null;
                    try {
                        // The anchor uses only the pose's translation, so any rotation in the pose
                        // is dropped. Lost tracking or exhausted anchor resources leave anchor
                        // null instead of throwing.
                        anchor = session.createAnchor(Pose.makeTranslation(pose.tx(), pose.ty(), pose.tz()));
                    } catch (NotTrackingException | ResourceExhaustedException unused) {
                    } catch (Throwable th) {
                        // Timing is recorded on both paths: here before an unexpected throwable
                        // propagates, and below after success or an expected failure.
                        long elapsedRealtime2 = SystemClock.elapsedRealtime() - elapsedRealtime;
                        anchorTracker.lastCreateMillis = elapsedRealtime2;
                        anchorTracker.tracker.setTimeoutNanos(elapsedRealtime2);
                        throw th;
                    }
                    // Elapsed realtime of the createAnchor call in milliseconds. It is stored on
                    // the tracker and passed to its tracker's setTimeoutNanos, and the anchor
                    // returned may be null.
                    long elapsedRealtime22 = SystemClock.elapsedRealtime() - elapsedRealtime;
                    anchorTracker.lastCreateMillis = elapsedRealtime22;
                    anchorTracker.tracker.setTimeoutNanos(elapsedRealtime22);
                    return anchor;
                case 4:
                    DialogFactory shareHelper = (DialogFactory) this.second;
                    Uri uri = (Uri) this.third;
                    Dialog dialog3 = (InfoSheetDialog) this.first;
                    // Opens a share chooser for the PDF URI with flag 1
                    // (FLAG_GRANT_READ_URI_PERMISSION) so the chosen app can read it. A runtime
                    // failure to start it is ignored, and the dialog is dismissed either way.
                    try {
                        ((AppCompatActivity) shareHelper.activity).startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("application/pdf").putExtra("android.intent.extra.STREAM", uri).addFlags(1), "Чертёж PDF"));
                    } catch (RuntimeException unused2) {
                    }
                    dialog3.dismiss();
                    return unit;
                case 5:
                    ArrayList arrayList4 = (ArrayList) this.first;
                    ArrayList arrayList5 = (ArrayList) this.second;
                    PdfPreviewPanel pdfPreviewPanel = (PdfPreviewPanel) this.third;
                    // Snapshots the bitmaps currently shown before the list is cleared. They are
                    // recycled only at the end, after each ImageView has received its replacement.
                    Iterable oldBitmaps = CollectionsKt.toList(arrayList4);
                    arrayList4.clear();
                    Iterator it4 = arrayList5.iterator();
                    while (it4.hasNext()) {
                        Pair pair = (Pair) it4.next();
                        File file = (File) pair.getFirst();
                        ImageView imageView = (ImageView) pair.getSecond();
                        // Decodes in two passes. The first reads only the dimensions, and the
                        // second decodes with a sample size equal to the longest side divided by
                        // the 180 dp target, floored at 1. Example: a 3600 px side with dp(180) =
                        // 540 gives 6, while a 400 px side gives 0, which is clamped to 1.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getPath(), options);
                        options.inJustDecodeBounds = false;
                        int max = Math.max(options.outWidth, options.outHeight);
                        int dp = pdfPreviewPanel.dp(180);
                        options.inSampleSize = max / dp < 1 ? 1 : max / dp;
                        Bitmap decodeFile = BitmapFactory.decodeFile(file.getPath(), options);
                        if (decodeFile != null) {
                            // Crops the decoded image to the panel's paper size and orientation
                            // around the file's stored crop center. The source is recycled only
                            // when createBitmap returned a different bitmap, because it can return
                            // the source itself.
                            Rect rect = ArSessionHelper.computeCropRect(decodeFile.getWidth(), decodeFile.getHeight(), new PaperSetup((PaperSize) pdfPreviewPanel.paperSize, (Orientation) pdfPreviewPanel.orientation), pdfPreviewPanel.loadCropCenter(file));
                            Bitmap createBitmap2 = Bitmap.createBitmap(decodeFile, rect.left, rect.top, rect.width(), rect.height());
                            if (createBitmap2 != decodeFile) {
                                decodeFile.recycle();
                            }
                            arrayList4.add(createBitmap2);
                            imageView.setImageBitmap(createBitmap2);
                        } else {
                            imageView.setImageDrawable(null);
                        }
                    }
                    Iterator it5 = oldBitmaps.iterator();
                    while (it5.hasNext()) {
                        Bitmap bitmap2 = (Bitmap) it5.next();
                        bitmap2.recycle();
                    }
                    return unit;
                case 6:
                    PdfPreviewPanel pdfPreviewPanel2 = (PdfPreviewPanel) this.first;
                    List list = (List) this.second;
                    Dialog dialog4 = (Dialog) this.third;
                    // Runs only when the panel's active flag is false and the file list is
                    // non-empty. Otherwise nothing is written and the dialog stays open.
                    if (!pdfPreviewPanel2.active && !list.isEmpty()) {
                        // Builds JSON with the paper and orientation names, the file names in list
                        // order, and a crops array whose x,y pair at each index belongs to the
                        // file at the same index.
                        JSONObject put = new JSONObject().put("paper", ((PaperSize) pdfPreviewPanel2.paperSize).name()).put("orientation", ((Orientation) pdfPreviewPanel2.orientation).name());
                        ArrayList arrayList7 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                        Iterator it6 = list.iterator();
                        while (it6.hasNext()) {
                            arrayList7.add(((File) it6.next()).getName());
                        }
                        JSONObject put2 = put.put("files", new JSONArray(arrayList7));
                        ArrayList arrayList8 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                        Iterator it7 = list.iterator();
                        while (it7.hasNext()) {
                            Crop crop = pdfPreviewPanel2.loadCropCenter((File) it7.next());
                            arrayList8.add(new JSONObject().put("x", Float.valueOf(crop.cropX)).put("y", Float.valueOf(crop.cropY)));
                        }
                        JSONObject put3 = put2.put("crops", new JSONArray(arrayList8));
                        try {
                            // The JSON is written before the save picker is launched with a name
                            // taken from the local time as yyyy-MM-dd-HHmm. The dialog closes only
                            // if both steps succeed, and any exception shows a notice and keeps
                            // the dialog open.
                            FilesKt.writeText((File) pdfPreviewPanel2.exportFile, put3.toString(), Charsets.UTF_8);
                            ((ActivityResultLauncher) pdfPreviewPanel2.pickPdfLauncher).launch("EXAMPLEAPP-" + new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(new Date()) + ".pdf");
                            dialog4.dismiss();
                        } catch (Exception unused3) {
                            pdfPreviewPanel2.notifyUser("Не удалось открыть сохранение PDF");
                        }
                    }
                    return unit;
                case 7:
                    Dialog dialog5 = (InfoSheetDialog) this.first;
                    SharedPreferences sharedPreferences = (SharedPreferences) this.second;
                    ServiceFactory convertCallback = (ServiceFactory) this.third;
                    dialog5.dismiss();
                    // The notice flag is saved before the callback runs.
                    sharedPreferences.edit().putBoolean("arcore_notice_v1", true).apply();
                    convertCallback.invoke();
                    return unit;
                case 8:
                    Dialog dialog6 = (InfoSheetDialog) this.first;
                    CallbackDispatcher resultListener = (CallbackDispatcher) this.second;
                    String str6 = (String) this.third;
                    dialog6.dismiss();
                    // After the dialog closes, the listener receives the stored string paired with
                    // false.
                    resultListener.invoke(str6, Boolean.FALSE);
                    return unit;
                default:
                    TextInputEditText textInputEditText = (TextInputEditText) this.second;
                    DialogPreference dialogPreference = (DialogPreference) this.third;
                    Dialog dialog7 = (InfoSheetDialog) this.first;
                    // Accepts decimal commas: the trimmed text has ',' replaced by '.', must parse
                    // as a float, and must lie in 0.001 to 1000. Example: "2,5" parses as 2.5 and
                    // passes, while "0" fails.
                    String value = StringsKt.trim(String.valueOf(textInputEditText.getText())).toString();
                    Number parsed = StringsKt.toFloatOrNull(StringsKt.replace(StringsKt.trim(value).toString(), ',', '.', false));
                    boolean valid = false;
                    if (parsed != null) {
                        float floatValue2 = parsed.floatValue();
                        // The abs check rejects infinities, and NaN fails every comparison, so
                        // only finite values within the range pass.
                        if (Math.abs(floatValue2) <= Float.MAX_VALUE && 0.001f <= floatValue2 && floatValue2 <= 1000.0f) {
                            valid = true;
                        }
                    }
                    if (valid) {
                        // The saved text is the trimmed input as typed, comma included, not the
                        // parsed number. If the change listener vetoes it, nothing is saved and
                        // the dialog stays open.
                        if (dialogPreference.callChangeListener(value)) {
                            ((EditTextPreference) dialogPreference).setText(value);
                            dialog7.dismiss();
                        }
                    } else {
                        textInputEditText.setError("Введите число от 0,001 до 1000");
                    }
                    return unit;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Stores the three objects in the order given as first, second and third, unlike the rotated
     * constructor above.
     */
    public DialogCallbackAction(Object obj, Object obj2, Object obj3, int i) {
        this.action = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
