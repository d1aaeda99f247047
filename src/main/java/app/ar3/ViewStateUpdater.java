/*
 * Four unrelated callbacks share one Function1 class, with kind picking the branch and first,
 * second and third holding objects that each branch casts back to its own types. Kind 0 stores a
 * model's expanded layer-tree paths. Kind 1 applies a new measurement state to a measure view and
 * its section-lock button. Kind 2 forwards a surface hit only while the renderer still uses the
 * same spatial index. Any other kind turns seat-related licence errors into an inline field error.
 * Callers must pass the objects in the order each branch expects, or the casts fail.
 */
package app.ar3;

import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ToolIconButton;
import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.widget.TooltipCompat;

import app.dispatch.DispatchRunnable;
import app.license.LicenseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class ViewStateUpdater implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ViewStateUpdater(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                ModelLayerPrefs layerPrefs = ((LayerPanel) this.first).prefs();
                String modelId = (String) this.second;
                // The argument is a set of paths, and each path is a list of strings.
                Iterable<List<String>> expanded = (Set) obj;
                // A blank model id skips both the cache and storage, but the callback held in
                // third still runs after this block.
                if (!StringsKt.isBlank(modelId)) {
                    // Each path is copied with toList and the set is rebuilt, so the cached
                    // snapshot does not share lists with the caller's set.
                    ArrayList paths = new ArrayList(CollectionsKt.collectionSizeOrDefault(expanded, 10));
                    for (List<String> path : expanded) {
                        paths.add(CollectionsKt.toList(path));
                    }
                    Iterable<List<String>> snapshot = CollectionsKt.toSet(paths);
                    // The in-memory cache is updated even when remembering layers is off; only the
                    // persistent copy depends on that setting.
                    ModelLayerPrefs.expandedCache.put(modelId, snapshot);
                    if (layerPrefs.rememberLayers()) {
                        SharedPreferences.Editor editor = layerPrefs.layerPrefs.edit();
                        String key = "expanded:" + modelId;
                        ArrayList encoded = new ArrayList(CollectionsKt.collectionSizeOrDefault(snapshot, 10));
                        for (List<String> path2 : snapshot) {
                            // Each path is stored as a JSON array string, so the list L1, Walls
                            // becomes ["L1","Walls"] under the key expanded:<modelId>; this is
                            // needed because preferences can hold only flat string sets.
                            encoded.add(new JSONArray(path2).toString());
                        }
                        // apply writes in the background, so the click path does not wait for
                        // disk.
                        editor.putStringSet(key, CollectionsKt.toSet(encoded)).apply();
                    }
                }
                ((Function0) ((Ref.ObjectRef) this.third).element).invoke();
                return Unit.INSTANCE;
            }
            case 1: {
                MeasureView measureView = (MeasureView) this.first;
                ToolIconButton toolIconButton = (ToolIconButton) this.second;
                PlanPanel planPanel = (PlanPanel) this.third;
                MeasureState state = (MeasureState) obj;
                ModelElement modelElement = state.projection;
                float sectionHeight = state.sectionHeight;
                MeasureState previous = measureView.measurement;
                measureView.measurement = state;
                Float previousHeight = null;
                // The silhouette is rebuilt only when the geometry or projection object changes by
                // reference.
                if ((previous != null ? previous.geometry : null) != state.geometry || previous.projection != modelElement) {
                    measureView.refreshSilhouette();
                }
                if (previous != null) {
                    previousHeight = previous.sectionHeight;
                }
                // The label is rebuilt and the view redrawn on the first state, or when the
                // section height or projection changes.
                if (previousHeight == null || previousHeight.floatValue() != sectionHeight || previous.projection != modelElement) {
                    String sectionText;
                    // A non-finite height, NaN or infinity, means there is no section.
                    if (Math.abs(sectionHeight) <= Float.MAX_VALUE) {
                        StringBuilder builder = new StringBuilder("Срез ")
                                .append(SectionAxes.axisLabels[state.depthAxis()]).append(": ");
                        // On depth axis 2 the sign is flipped for display: a height of 1.5 shows
                        // as -1.50 м, and a height of 0 becomes -0.0, which the next line turns
                        // back into 0.0.
                        float signedHeight = (state.depthAxis() == 2 ? -1.0f : 1.0f) * sectionHeight;
                        // Avoid showing negative zero.
                        float shownHeight = signedHeight == 0.0f ? 0.0f : signedHeight;
                        // Formatting uses the device locale, so the decimal separator may be a
                        // comma.
                        sectionText = builder.append(String.format(Locale.getDefault(), "%.2f",
                                Arrays.copyOf(new Object[]{Float.valueOf(shownHeight)}, 1))).append(" м").toString();
                    } else {
                        sectionText = "Без среза";
                    }
                    measureView.setContentDescription("Общий вид модели. " + sectionText);
                    measureView.invalidate();
                }
                ModelView modelView = planPanel.modelView;
                // The lock button is refreshed on every state, whether or not anything above
                // changed; its icon, tint and description all follow getSectionLocked.
                toolIconButton.setSelected(modelView.getSectionLocked());
                toolIconButton.setImageDrawable(planPanel.tintedIcon(modelView.getSectionLocked() ? R.drawable.ic_plan_lock : R.drawable.ic_plan_unlock, modelView.getSectionLocked() ? -9619751 : -9997955, 20));
                toolIconButton.setContentDescription(modelView.getSectionLocked() ? "Разблокировать высоту среза" : "Зафиксировать высоту среза · PRO");
                TooltipCompat.setTooltipText(toolIconButton, toolIconButton.getContentDescription());
                return Unit.INSTANCE;
            }
            case 2: {
                ModelRenderer modelRenderer = (ModelRenderer) this.first;
                ElementSpatialIndex elementSpatialIndex = (ElementSpatialIndex) this.second;
                Function1 onHit = (Function1) this.third;
                SurfaceHit candidate = (SurfaceHit) obj;
                // The identity check drops a hit computed against an index the renderer has since
                // replaced, so onHit only sees results for the current index.
                if (modelRenderer.spatialIndex == elementSpatialIndex) {
                    onHit.invoke(candidate);
                }
                return Unit.INSTANCE;
            }
            default: {
                LinearLayout linearLayout = (LinearLayout) this.first;
                TextInputEditText textInputEditText = (TextInputEditText) this.second;
                InfoSheetDialog infoSheetDialog = (InfoSheetDialog) this.third;
                // startLicenseSync reports a failure with a String, which is not a licence error.
                Exception exception = obj instanceof Exception ? (Exception) obj : null;
                boolean handled = false;
                // Only a LicenseException with one of the two seat codes is handled; any other
                // error, or a null argument, returns false.
                LicenseException licenseException = exception instanceof LicenseException ? (LicenseException) exception : null;
                if (licenseException != null && SetsKt.setOf(new String[]{"seat_id_required", "invalid_seat_identifier"}).contains(licenseException.code)) {
                    // 0 is View.VISIBLE, which reveals the layout holding the seat field.
                    linearLayout.setVisibility(0);
                    textInputEditText.setError(exception.getMessage());
                    // The follow-up action is posted to the sheet's content layout, so it runs
                    // after the current work on the main thread, once the visibility change has
                    // been applied.
                    infoSheetDialog.contentLayout.post(new DispatchRunnable(infoSheetDialog, 28, textInputEditText));
                    handled = true;
                }
                // The result tells the caller whether the error was shown here.
                return Boolean.valueOf(handled);
            }
        }
    }
}
