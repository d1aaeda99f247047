/*
 * Drives a layer visibility panel for a loaded model and keeps its per-model state: hidden
 * categories, hidden and isolated elements, expanded rows and the list scroll anchor. Each value
 * is looked up first in the static caches of ModelLayerPrefs, then in the stored preferences, and
 * the stored preferences are read only when rememberLayers() is true. The expected order is
 * loadModel, which sets modelId and the captured renderer and then runs applyPrefs; then
 * persistPrefs to write the current state back; then show to open the panel. show shares mutable
 * state with its listeners through Kotlin Ref boxes. dismissPanel tears the panel down and, unless
 * changes were kept, hands the values captured at opening to runTask.
 */
package app.ar3;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.LayerListView;
import org.json.JSONArray;
import org.json.JSONObject;
import app.viewer.GlbMesh;
import app.viewer.GlbModel;
import app.viewer.SheetDragListener;
import app.ar3.ViewStateUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class LayerPanel {

    /**
     * Supplies resources and the layout inflater, and is the context for the layout manager and
     * the floating panel.
     */
    public final AppCompatActivity activity;

    /**
     * Called each time the current ModelRenderer is needed. It may return null, and every caller
     * checks for that before using the result.
     */
    public final Function0 modelHolder;

    /**
     * Receives the task objects built for selection changes and for the restore on dismiss. This
     * class only passes the tasks on and never runs them itself.
     */
    public final Function1 runTask;

    /**
     * Builds the ModelLayerPrefs lazily from a SheetDragListener factory on the first prefs()
     * call.
     */
    public final Lazy storeLazy;

    /**
     * Key for every cache and preference entry. A blank id skips the visibility and isolation
     * reads and writes in applyPrefs and persistPrefs.
     */
    public volatile String modelId;
    /**
     * Renderer captured by loadModel. applyPrefs acts only while modelHolder still returns this
     * same instance.
     */
    public volatile ModelRenderer model;
    /**
     * Non-null while a panel is open. show refuses to open a second panel, and dismissPanel clears
     * this field.
     */
    public ToggleHandler sheet;

    /**
     * modelId starts empty, so preference lookups keyed by model are skipped until loadModel sets
     * an id.
     */
    public LayerPanel(AppCompatActivity hostActivity, Function0 valueProvider, Function1 function1) {
        this.activity = hostActivity;
        this.modelHolder = valueProvider;
        this.runTask = function1;
        SheetDragListener storeFactory = new SheetDragListener(3, this);
        this.storeLazy = LazyKt.lazy(storeFactory);
        this.modelId = "";
    }

    /**
     * Stores a snapshot copy of list as the new target set and queues an ActionTask with both
     * sets. It then calls updateCount so the adapter and the counter show the new set straight
     * away.
     */
    public static final void applySelection(Ref.ObjectRef targetRef, Ref.ObjectRef otherRef, LayerPanel layerPanel, ModelRenderer modelRenderer, String str, Ref.ObjectRef adapterRef, TextView textView, Set list) {
        Set set = (Set) (targetRef.element = CollectionsKt.toSet(list));
        Set set2 = (Set) otherRef.element;
        layerPanel.runTask.invoke(new ActionTask(layerPanel, modelRenderer, str, set, set2, 0));
        updateCount(adapterRef, targetRef, otherRef, textView);
    }

    /**
     * Runs its body at most once, guarded by active. It saves the scroll anchor, detaches the view
     * and its listeners, and, when keepChanges is false, queues the hidden, isolated and opacity
     * values captured when show opened. onDismiss runs last.
     */
    public static final void dismissPanel(Ref.BooleanRef active, Ref.ObjectRef positionRef, Handler handler, DelayedAdapterUpdate adapterUpdater, LayerPanel layerPanel, FrameLayout frameLayout, LayoutWidthListener rootWidthUpdater, View view, Ref.BooleanRef keepChanges, Function0 onDismiss, LinearLayoutManager layoutManager, Ref.ObjectRef adapterRef, LayerListView layerListView, String str, ModelRenderer modelRenderer, HashSet set, Set set2, Map map) {
        try {
            if (!active.element) {
                return;
            }
            // positionRef still holds the restored position only if the user never scrolled.
            // Otherwise a fresh anchor is taken from the first visible row.
            PathPosition pathPosition = (PathPosition) positionRef.element;
            if (pathPosition == null) {
                pathPosition = captureAnchor(layoutManager, adapterRef, layerListView);
            }
            if (pathPosition != null) {
                ModelLayerPrefs prefs = layerPanel.prefs();
                // The position goes into the cache and the preferences regardless of
                // rememberLayers. For example, path [A, B] with offset -12 is stored as
                // {"path":["A","B"],"offset":-12}.
                if (!StringsKt.isBlank(str)) {
                    ModelLayerPrefs.positionCache.put(str, pathPosition);
                    prefs.layerPrefs.edit()
                            .putString("position:".concat(str),
                                    new JSONObject().put("path", new JSONArray(pathPosition.path)).put("offset", pathPosition.offset).toString())
                            .apply();
                }
            }
            // Cleared before the teardown, so a second call through the sheet toggle or the panel
            // observer returns at once.
            active.element = false;

            // Drops pending DelayedAdapterUpdate posts so none of them runs against the removed
            // view.
            handler.removeCallbacks(adapterUpdater);
            layerPanel.sheet = null;
            if (frameLayout != null) {
                frameLayout.removeOnLayoutChangeListener(rootWidthUpdater);
            }
            if (frameLayout != null) {
                frameLayout.removeView(view);
            }
            if (!keepChanges.element) {
                layerPanel.runTask.invoke(new ApplyValuesTask(layerPanel, modelRenderer, str, set, set2, map));
            }
            onDismiss.invoke();
        } catch (Throwable thrown) {
            // JSONObject.put declares the checked JSONException, and this line rethrows any
            // throwable unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Looks for the row whose path equals the saved path. If none matches, it drops the last
     * segment and tries again. For example, with saved path [Site, L1, Wall] and only [Site, L1]
     * present, the list scrolls to the [Site, L1] row. If every segment is dropped, i stays 0 and
     * the list scrolls to the top.
     */
    public static final void restoreScroll(LinearLayoutManager layoutManager, Ref.ObjectRef adapterRef, PathPosition pathPosition) {
        if (pathPosition == null) {
            return;
        }
        LayerListAdapter layerListAdapter = (LayerListAdapter) adapterRef.element;

        // drop trailing path segments until a row with that path exists
        List path = pathPosition.path;
        int i;
        while (true) {
            i = 0;
            if (path.isEmpty()) {
                break;
            }
            int i2 = 0;
            Iterator it = layerListAdapter.rows.iterator();
            while (true) {
                if (!it.hasNext()) {
                    i2 = -1;
                    break;
                } else if (Intrinsics.areEqual(((ElementLayerRow) it.next()).path, path)) {
                    break;
                } else {
                    i2++;
                }
            }
            if (i2 >= 0) {
                i = i2;
                break;
            }
            path = CollectionsKt.dropLast(path, 1);
        }
        // The saved offset is applied even when the match is an ancestor row or the top of the
        // list.
        int i3 = pathPosition.offset;

        layoutManager.scrollToPositionWithOffset(i, i3);
    }

    /**
     * i is the container height in pixels. The method reserves 121dp, plus 40dp when the
     * reset-opacity view is visible, and keeps at least 48dp and at least 1px. For example, at
     * density 2 with height 1000 and the view visible: 1000 - 322 = 678. At height 300 with the
     * view gone, 300 - 242 = 58, which is raised to 96.
     */
    public static final void updateSheetHeight(LayerPanel layerPanel, View view, LayerListView layerListView, int i) {
        float f = layerPanel.activity.getResources().getDisplayMetrics().density;

        int i2 = (view.getVisibility() == View.VISIBLE ? 40 : 0) + 121;

        int i3 = (int) (i - (i2 * f));

        int i4 = (int) (48 * f);

        int i5 = i3 < i4 ? i4 : i3;
        if (i5 < 1) {
            i5 = 1;
        }
        // Layout is requested only when the value changes, so a call from a layout listener does
        // not trigger a new layout pass each time.
        if (i5 != layerListView.maxHeight) {
            layerListView.maxHeight = i5;
            layerListView.requestLayout();
        }
    }

    /**
     * Pushes the current hidden and isolated sets into the adapter and redraws every row. It then
     * counts the groups that have their own elements. Groups with an empty own set are left out of
     * both numbers, and a null isolated set means no isolation filter applies.
     */
    public static final void updateCount(Ref.ObjectRef adapterRef, Ref.ObjectRef hiddenRef, Ref.ObjectRef isolatedRef, TextView textView) {
        LayerListAdapter adapter = (LayerListAdapter) adapterRef.element;
        adapter.hiddenLayers = (Set) hiddenRef.element;
        LayerListAdapter adapter2 = (LayerListAdapter) adapterRef.element;
        adapter2.isolatedLayers = (Set) isolatedRef.element;
        adapter2.notifyDataSetChanged();

        Iterable list = ((LayerListAdapter) adapterRef.element).groups;
        ArrayList groups = new ArrayList<>();
        for (Object obj : list) {
            if (!((ElementLayerRow) obj).own.isEmpty()) {
                groups.add(obj);
            }
        }

        // a group counts as shown when one of its elements is not hidden and passes the isolation filter
        int i = 0;
        // For example, with three counted groups of which one has every element hidden, the text
        // becomes "2/3".
        for (Object obj : groups) {
            Set own = ((ElementLayerRow) obj).own;
            Iterator it = own.iterator();
            while (it.hasNext()) {
                int intValue = ((Number) it.next()).intValue();
                if (!((Set) hiddenRef.element).contains(intValue)) {
                    Set isolated = (Set) isolatedRef.element;
                    if (isolated != null && !isolated.contains(intValue)) {
                        continue;
                    }
                    i++;
                    break;
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(i);
        sb.append('/');
        sb.append(groups.size());
        textView.setText(sb.toString());
    }

    /**
     * Anchors on the first visible row: its path, plus its top minus the list's top padding, which
     * is the offset scrollToPositionWithOffset expects. When nothing is visible the position is
     * -1, getOrNull yields null, and no anchor is returned. If the row's view is not laid out yet,
     * the offset is 0.
     */
    public static final PathPosition captureAnchor(LinearLayoutManager layoutManager, Ref.ObjectRef adapterRef, LayerListView layerListView) {
        int first = layoutManager.findFirstVisibleItemPosition();
        List rows = ((LayerListAdapter) adapterRef.element).rows;

        ElementLayerRow layerRow = (ElementLayerRow) CollectionsKt.getOrNull(rows, first);

        List pathNodes = layerRow != null ? layerRow.path : null;
        if (pathNodes == null) return null;

        View findViewByPosition = layoutManager.findViewByPosition(first);
        int top = findViewByPosition != null ? findViewByPosition.getTop() : 0;
        return new PathPosition(pathNodes, top - layerListView.getPaddingTop());
    }

    /**
     * Forwards to the open panel's ToggleHandler. When no panel is open, the call does nothing.
     */
    public final void setSheetEnabled(boolean isEnabled) {
        ToggleHandler sheet2 = this.sheet;
        if (sheet2 != null) {
            sheet2.invoke(isEnabled);
        }
    }

    public final ModelLayerPrefs prefs() {
        return (ModelLayerPrefs) this.storeLazy.getValue();
    }

    /**
     * Restores three things in order: hidden elements, hidden categories and isolated elements. In
     * each case a cached value wins over a stored one. Stored names are mapped back to element
     * indices with findIndicesByName.
     */
    public final void applyPrefs() {
        ModelRenderer model = (ModelRenderer) this.modelHolder.invoke();
        if (model != null && model == this.model) {
            ModelLayerPrefs prefs = prefs();
            String str = this.modelId;
            Set empty = SetsKt.emptySet();

            Set storedElems;
            if (!StringsKt.isBlank(str)) {
                Selection2 cached = (Selection2) ModelLayerPrefs.visibilityCache.get(str);
                if (cached != null) {
                    storedElems = cached.elements;
                } else if (prefs.rememberLayers()) {
                    Set<String> stringSet = prefs.layerPrefs.getStringSet("elements:".concat(str), empty);
                    storedElems = CollectionsKt.toSet(stringSet == null ? empty : stringSet);
                } else {
                    storedElems = empty;
                }
            } else {
                storedElems = empty;
            }
            // Hidden elements are stored as names and applied here as indices of the current
            // model.
            model.setHiddenIndices(model.findIndicesByName(storedElems));

            ModelLayerPrefs prefs2 = prefs();
            String id = this.modelId;
            Set categoryNames = CollectionsKt.toSet(model.categoryByIndex.values());
            Set savedLayers;
            if (StringsKt.isBlank(id)) {
                savedLayers = empty;
            } else {
                Selection2 cached = (Selection2) ModelLayerPrefs.visibilityCache.get(id);
                Set stored;
                if (cached != null) {
                    stored = cached.layers;
                } else if (prefs2.rememberLayers()) {
                    stored = prefs2.layerPrefs.getStringSet(id, empty);
                    if (stored == null) {
                        stored = empty;
                    }
                } else {
                    stored = empty;
                }
                // The intersection drops any stored category that the current model no longer has.
                savedLayers = CollectionsKt.intersect(stored, categoryNames);
            }
            model.hiddenCategories = CollectionsKt.toSet(savedLayers);
            model.hiddenCategoriesLoaded = true;

            ModelLayerPrefs prefs3 = prefs();
            String modelId2 = this.modelId;
            // Unlike the two lookups above, this cache is consulted even when the id is blank.
            Set isolatedNames = (Set) ModelLayerPrefs.elementCache.get(modelId2);
            if (isolatedNames == null) {
                isolatedNames = empty;
                if (prefs3.rememberLayers() && !StringsKt.isBlank(modelId2)) {
                    Set<String> stored = prefs3.layerPrefs.getStringSet("isolated:".concat(modelId2), empty);
                    if (stored != null) {
                        isolatedNames = stored;
                    }
                    isolatedNames = CollectionsKt.toSet(isolatedNames);
                }
            }

            HashSet isolated = model.findIndicesByName(isolatedNames);
            // An empty match is stored as null, which updateCount treats as no isolation filter.
            model.setIsolatedIndices(!isolated.isEmpty() ? isolated : null);
        }
    }

    /**
     * The id comes from sourceId. When sourceId is blank, the id becomes "demo_cube" if any mesh
     * has meshId "cube_center", and stays "" otherwise, which turns off per-model storage.
     */
    public final void loadModel(GlbModel glbModel) {
        String modelId2 = glbModel.sourceId;
        if (StringsKt.isBlank(modelId2)) {
            modelId2 = "";
            //"cube_center"를 포함한 리스트가 있는지 (데모 큐브 여부) 판단
            for (Object mesh : glbModel.elements) {
                if (Intrinsics.areEqual(((GlbMesh) mesh).meshId, "cube_center")) {
                    modelId2 = "demo_cube";
                    break;
                }
            }
        }

        this.modelId = modelId2;
        // Captures the renderer so that the identity check in applyPrefs passes. If the holder
        // later returns a different instance, applyPrefs does nothing.
        this.model = (ModelRenderer) this.modelHolder.invoke();
        applyPrefs();
    }

    /**
     * Saves three things. Categories are the explicit hiddenCategories plus every group whose
     * elements are all hidden. Hidden elements are the hidden indices adjusted by per-element
     * overrides. Isolated elements are saved as names. The caches are always refreshed for a
     * non-blank id, while the preferences are written only under rememberLayers.
     */
    public final void persistPrefs() {
        ModelRenderer model2 = (ModelRenderer) this.modelHolder.invoke();
        if (model2 != null) {
            ModelLayerPrefs prefs = prefs();
            String str = this.modelId;
            Set set = model2.hiddenCategories;

            // element indices grouped by layer name, falling back to the mesh type
            LinkedHashMap groups = new LinkedHashMap<>();
            int count = model2.elements.size();
            for (int index = 0; index < count; index++) {
                GlbMesh mesh = (GlbMesh) model2.elements.get(index);
                String displayName = mesh.layerName;
                // For example, a mesh with layerName "" and meshType "Wall" is grouped under
                // "Wall".
                if (displayName.length() == 0) {
                    displayName = mesh.meshType;
                }
                Object indices = groups.get(displayName);
                if (indices == null) {
                    indices = new ArrayList<>();
                    groups.put(displayName, indices);
                }
                ((List) indices).add(index);
            }

            // groups whose elements are all hidden
            LinkedHashMap hiddenGroups = new LinkedHashMap<>();
            outer:
            for (Map.Entry entry : (Set<Map.Entry>) groups.entrySet()) {
                List integers = (List) entry.getValue();
                for (Object num : integers) {
                    if (!model2.hiddenIds.contains(((Number) num).intValue())) {
                        continue outer;
                    }
                }
                // Each group holds at least one index, so an empty group can never pass this
                // check.
                hiddenGroups.put(entry.getKey(), entry.getValue());
            }

            // For example, with hiddenCategories {Doors} and every Walls element hidden, the saved
            // categories are {Doors, Walls}.
            Set categories = SetsKt.plus(set, hiddenGroups.keySet());
            Set hiddenIds = CollectionsKt.toMutableSet(model2.getHiddenIndices());
            // A false override removes the index unless its group is a hidden category, and a true
            // override adds it. For example, index 5 with override false on layer Doors stays
            // hidden while Doors is hidden.
            for (Map.Entry entry : (Set<Map.Entry<Integer, Boolean>>) model2.hiddenOverrides.entrySet()) {
                int index = ((Number) entry.getKey()).intValue();
                boolean hidden = (Boolean) entry.getValue();

                // An override with an out-of-range index has no mesh. It then counts as outside
                // every hidden category.
                GlbMesh item = (GlbMesh) CollectionsKt.getOrNull(model2.elements, index);
                boolean inHiddenCategory = false;
                if (item != null) {
                    Set hiddenCategories = model2.hiddenCategories;
                    String name = item.layerName;
                    if (name.length() == 0) {
                        name = item.meshType;
                    }
                    if (hiddenCategories.contains(name)) {
                        inHiddenCategory = true;
                    }
                }

                if (!hidden && !inHiddenCategory) {
                    hiddenIds.remove(index);
                    continue;
                }
                hiddenIds.add(index);
            }

            Set layerNames = model2.namesOf(hiddenIds);

            // Categories are stored under the bare id and elements under "elements:" plus the id,
            // the same keys that applyPrefs reads.
            if (!StringsKt.isBlank(str)) {
                Set savedCategories = CollectionsKt.toSet(categories);
                Set savedElements = CollectionsKt.toSet(layerNames);
                ModelLayerPrefs.visibilityCache.put(str, new Selection2(savedCategories, savedElements));
                if (prefs.rememberLayers()) {
                    prefs.layerPrefs.edit()
                            .putStringSet(str, savedCategories)
                            .putStringSet("elements:".concat(str), savedElements)
                            .apply();
                }
            }

            ModelLayerPrefs prefs2 = prefs();
            String str2 = this.modelId;
            Set isolated = model2.isolatedIndices;
            Set set2 = model2.namesOf(isolated == null ? SetsKt.emptySet() : isolated);
            // Isolated names are written only under a non-blank id.
            if (StringsKt.isBlank(str2)) return;
            ModelLayerPrefs.elementCache.put(str2, CollectionsKt.toSet(set2));
            if (prefs2.rememberLayers()) {
                prefs2.layerPrefs.edit()
                        .putStringSet("isolated:".concat(str2), set2)
                        .apply();
            }
        }
    }

    /**
     * Returns false when a panel is already open, when there is no model, or when the hierarchy is
     * empty. Otherwise it builds the list, wires its listeners and returns true. With a null
     * targetView the content goes into a floating ArPanel; otherwise it is added to targetView.
     */
    public final boolean show(FrameLayout targetView, final Function0 valueProvider) {
        List list = CollectionsKt.emptyList();
        if (this.sheet != null) return false;

        ModelRenderer model = (ModelRenderer) this.modelHolder.invoke();
        if (model == null) return false;

        ElementSpatialIndex spatialIndex = model.spatialIndex;

        List hierarchy = spatialIndex == null ? null : spatialIndex.hierarchy;
        if (hierarchy == null) hierarchy = list;

        if (hierarchy.isEmpty()) return false;

        // These values are captured when the panel opens and passed through to dismissPanel, which
        // restores them when a close keeps no changes.
        final String str = this.modelId;
        final HashSet set = model.getHiddenIndices();
        final Map map = model.opacityOverrides;
        final HashSet set2 = model.isolatedIndices;

        // The Ref boxes let every listener see a set that another listener has replaced.
        final Ref.ObjectRef isolatedRef = new Ref.ObjectRef();
        isolatedRef.element = set2;

        final Ref.ObjectRef hiddenRef = new Ref.ObjectRef();
        hiddenRef.element = set;

        final Ref.BooleanRef keepChanges = new Ref.BooleanRef();

        final Ref.BooleanRef active = new Ref.BooleanRef();
        // The panel is active until dismissPanel first runs. keepChanges is set by Apply or Cancel;
        // a close without either leaves it false, so dismissPanel restores the values captured
        // above.
        active.element = true;

        View inflate = this.activity.getLayoutInflater().inflate(R.layout.dialog_layers, null);
        final LayerListView recyclerView = (LayerListView) inflate.findViewById(R.id.layers_recycler_view);
        final TextView textView = (TextView) inflate.findViewById(R.id.tv_layer_count);
        final Ref.ObjectRef expandCallbackRef = new Ref.ObjectRef();
        // No-op until the panel view exists.
        expandCallbackRef.element = (Function0<Object>) () -> Unit.INSTANCE;
        final Ref.ObjectRef adapterRef = new Ref.ObjectRef();
        ElementSpatialIndex root = model.spatialIndex;
        List hierarchy2 = root == null ? null : root.hierarchy;
        if (hierarchy2 == null) hierarchy2 = list;
        Set hidden = (Set) hiddenRef.element;

        // Groups batches by layerName in order of first appearance.
        final List layerList = model.batches;
        LinkedHashMap grouped = new LinkedHashMap<>();
        for (Object o : layerList) {
            BatchMesh batch = (BatchMesh) o;
            String layerName = batch.layerName;
            Object layerListForKey = grouped.get(layerName);
            if (layerListForKey == null) {
                layerListForKey = new ArrayList();
                grouped.put(layerName, layerListForKey);
            }
            ((List) layerListForKey).add(batch);
        }
        Map layerList2 = new LinkedHashMap(MapsKt.mapCapacity(grouped.size()));

        for (Map.Entry entry : (Set<Map.Entry>) grouped.entrySet()) {
            List batches = (List) entry.getValue();
            HashMap countMap = new HashMap();
            for (Object o : batches) {
                BatchMesh batch = (BatchMesh) o;
                // In appearance mode, a batch with a non-SOURCE appearance uses that appearance's
                // color and a SOURCE batch uses its own color. Outside appearance mode, the color
                // comes from the mesh type.
                float[] rgba = model.appearanceMode && (batch.appearance != MaterialType.SOURCE)
                        ? batch.appearance.color
                        : !model.appearanceMode ? ArSessionHelper.colorForType(batch.meshType) : batch.color;
                // Each component is clamped to 0..255, so a value of 1.2 becomes 306 and then 255.
                int colorInt = Color.rgb(
                        Math.max(0, Math.min(255, (int) (rgba[0] * 255))),
                        Math.max(0, Math.min(255, (int) (rgba[1] * 255))),
                        Math.max(0, Math.min(255, (int) (rgba[2] * 255)))
                );
                Long prev = (Long) countMap.get(colorInt);
                // Colors are weighted by indexCount, so batches with more indices count for more.
                long sum = (prev != null ? prev : 0L) + batch.indexCount;
                countMap.put(colorInt, sum);
            }

            // 상위 3개 색상만 추출
            Iterable sorted = CollectionsKt.take(CollectionsKt.sortedWith(countMap.entrySet(), new ColorSorter(4)), 3);

            ArrayList colorList = new ArrayList(CollectionsKt.collectionSizeOrDefault(sorted, 10));
            for (Map.Entry colorEntry : (Iterable<Map.Entry>) sorted) {
                colorList.add(Integer.valueOf(((Number) colorEntry.getKey()).intValue()));
            }

            // Maps each layer name to up to three color ints, in group order.
            layerList2.put(entry.getKey(), colorList);
        }

        LayerSelectAction layerSelectAction = new LayerSelectAction(isolatedRef,
                hiddenRef, this, model, str, adapterRef, textView, 0);
        LayerSelectAction layerSelectAction2 = new LayerSelectAction(isolatedRef,
                hiddenRef, this, model, str, adapterRef, textView, 1);

        // expanded rows are stored as JSON arrays of path segments
        ModelLayerPrefs prefs = prefs();
        // A cached set is used as it is. A stored set is parsed, and entries that are not JSON
        // arrays, that are empty, or that contain an empty segment are dropped. For example,
        // '["Site","L1"]' becomes [Site, L1] and '[]' is discarded. With no cache and
        // rememberLayers false, the set stays empty.
        Set expandedPaths = SetsKt.emptySet();
        if (!StringsKt.isBlank(str)) {
            Set cached = (Set) ModelLayerPrefs.expandedCache.get(str);
            if (cached != null) {
                expandedPaths = cached;
            } else if (prefs.rememberLayers()) {
                Set<String> stringSet = prefs.layerPrefs.getStringSet("expanded:".concat(str), expandedPaths);
                if (stringSet != null) {
                    expandedPaths = stringSet;
                }
                ArrayList paths = new ArrayList<>();
                for (String s : (Set<String>) expandedPaths) {
                    List segments;
                    try {
                        JSONArray array = new JSONArray(s);
                        ArrayList parsed = new ArrayList<>(array.length());
                        for (int k = 0; k < array.length(); k++) {
                            parsed.add(array.getString(k));
                        }
                        boolean valid = !parsed.isEmpty();
                        for (Object segment : parsed) {
                            if (((String) segment).length() <= 0) {
                                valid = false;
                                break;
                            }
                        }
                        segments = valid ? parsed : null;
                    } catch (Throwable e) {
                        segments = null;
                    }
                    if (segments != null) {
                        paths.add(segments);
                    }
                }
                expandedPaths = CollectionsKt.toSet(paths);
            }
        }

        ViewStateUpdater expandListener = new ViewStateUpdater(this, str, expandCallbackRef, 0);
        SelectionUpdater selectionUpdater = new SelectionUpdater(isolatedRef, hiddenRef, this, model, str, adapterRef, textView);
        adapterRef.element = new LayerListAdapter(
                hierarchy2,
                hidden,
                layerList2,
                layerSelectAction,
                layerSelectAction2,
                expandedPaths,
                expandListener,
                selectionUpdater);
        // Orientation 1 is vertical and the layout is not reversed.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity, 1, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter((LayerListAdapter) adapterRef.element);
        // With no item animator, the full-list refreshes redraw the rows without animation.
        recyclerView.setItemAnimator(null);

        final Ref.ObjectRef positionRef = new Ref.ObjectRef();
        ModelLayerPrefs prefs2 = prefs();
        // The position is read without checking rememberLayers or a blank id. Any parse failure
        // leaves it null, and the list then starts at the top.
        PathPosition position = (PathPosition) ModelLayerPrefs.positionCache.get(str);
        if (position == null) {
            try {
                String string = prefs2.layerPrefs.getString("position:".concat(str), null);
                if (string != null) {
                    JSONObject object = new JSONObject(string);
                    JSONArray jsonArray = object.getJSONArray("path");
                    ArrayList path = new ArrayList<>(jsonArray.length());
                    for (int k = 0; k < jsonArray.length(); k++) {
                        path.add(jsonArray.getString(k));
                    }
                    int offset = object.getInt("offset");
                    position = new PathPosition(path, offset);
                }
            } catch (Throwable e) {
                position = null;
            }
        }
        positionRef.element = position;

        // Once the user scrolls, the restored position is stale and is dropped, so dismissPanel
        // captures a fresh anchor.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // RecyclerView also calls onScrolled with zero deltas after a layout, so only real
                // movement discards the restored position.
                if (dx != 0 || dy != 0) {
                    positionRef.element = null;
                }
            }
        });
        // The scroll is requested before the view is attached. The layout manager applies it at
        // the next layout.
        restoreScroll(layoutManager, adapterRef, (PathPosition) positionRef.element);
        updateCount(adapterRef, hiddenRef, isolatedRef, textView);

        inflate.findViewById(R.id.btn_select_all).setOnClickListener(new PanelClickListener(isolatedRef, hiddenRef, this, model, str, adapterRef, textView));
        inflate.findViewById(R.id.btn_deselect_all).setOnClickListener(new PanelClickListener(isolatedRef, adapterRef, hiddenRef, this, model, str, textView));

        final View findViewById = inflate.findViewById(R.id.layers_reset_opacity);
        // The reset-opacity control appears only while opacity overrides exist.
        findViewById.setVisibility(map.isEmpty() ? View.GONE : View.VISIBLE);
        // Replaces the no-op expand callback now that the panel view exists.
        expandCallbackRef.element = new app.viewer.DragCommand(recyclerView, 7, inflate);

        findViewById.setOnClickListener(new ActionClickListener3(this, findViewById, targetView, model, recyclerView, 0));

        ArPanel arPanel = null;
        if (targetView == null) {
            arPanel = new ArPanel(this.activity, 0.5F, 0, true, true, true);
        }

        final LayoutWidthListener rootWidthUpdater = new LayoutWidthListener(targetView, this, inflate, findViewById, recyclerView);

        // -1 is opaque white.
        inflate.setBackgroundColor(-1);
        if (arPanel != null) {
            arPanel.listener = new LayerVisibilityCallback(this, findViewById, recyclerView);
            arPanel.setContent(inflate);
        }

        // Posts made through this handler run on the main thread, where views may be touched.
        Looper mainLooper = Looper.getMainLooper();
        final Handler handler = new Handler(mainLooper);

        final DelayedAdapterUpdate delayedAdapterUpdate = new DelayedAdapterUpdate(active,
                this, model, positionRef, adapterRef, targetView, recyclerView, handler, layoutManager, hiddenRef, isolatedRef, textView, findViewById);
        // ToggleHandler and LayerRefresher receive the same captured state. Setting sheet here
        // makes later show calls return false until it is cleared.
        this.sheet = new ToggleHandler(keepChanges, arPanel, active, positionRef,
                handler, delayedAdapterUpdate, this, targetView, rootWidthUpdater, inflate, valueProvider, layoutManager, adapterRef, recyclerView, str, model, set, set2, map);

        if (arPanel != null) {
            arPanel.observer = new LayerRefresher(active, positionRef,
                    handler, delayedAdapterUpdate, this, targetView, rootWidthUpdater, inflate, keepChanges, valueProvider, layoutManager, adapterRef,
                    recyclerView, str, model, set, set2, map);
        }

        inflate.findViewById(R.id.layers_cancel).setOnClickListener(new BooleanClickListener(this, 0));
        inflate.findViewById(R.id.layers_apply).setOnClickListener(new BooleanClickListener(this, 1));

        if (arPanel != null) {
            arPanel.show();
        } else if (targetView != null) {
            // The view is added with width MATCH_PARENT, height WRAP_CONTENT and gravity 49, which
            // is TOP | CENTER_HORIZONTAL.
            targetView.addView(inflate, new FrameLayout.LayoutParams(-1, -2, 49));
            targetView.addOnLayoutChangeListener(rootWidthUpdater);
            // When the target already has a height, the list is sized at once. A zero height skips
            // this call.
            if (targetView.getHeight() > 0) {
                updateSheetHeight(this, findViewById, recyclerView, targetView.getHeight());
            }
        }

        // The first adapter update runs directly instead of being posted.
        delayedAdapterUpdate.run();
        return true;
    }

    // rethrows checked exceptions (JSON building) without wrapping them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure removes the cast to T, so the original throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
