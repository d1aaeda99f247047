/*
 * Background job that, for a set of selected element indices, finds which element types they
 * belong to and gathers every self-resolving element of those types into display categories.
 * Selected ids are mapped through resolveId, turned into meshes, and keyed by type name; then the
 * whole element list is scanned to fill one id set per selected type. Each non-empty set becomes
 * an ElementCategory with a readable name, and the list is posted to the UI thread in a ViewerTask
 * carrying the token.
 */
package app.ar3;

import com.example.bim_inspector.ElementMetadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.viewer.GlbMesh;
import app.viewer.ViewerTask;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class ElementGroupingTask implements Function0 {
    public final ArCalloutController host;
    public final ModelRenderer project;
    public final Set<Integer> selected;
    public final int token;

    public ElementGroupingTask(ModelRenderer modelRenderer, Set<Integer> set, ArCalloutController arCalloutController, int token) {
        this.project = modelRenderer;
        this.selected = set;
        this.host = arCalloutController;
        this.token = token;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        ModelRenderer modelRenderer = this.project;
        Set<Integer> selected = this.selected;
        // Each selected index is replaced by its resolved id; duplicates may remain and collapse
        // later when meshes are keyed by type name.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(selected, 10));
        Iterator it = selected.iterator();
        while (it.hasNext()) {
            arrayList.add(Integer.valueOf(modelRenderer.resolveId(((Number) it.next()).intValue())));
        }
        ArrayList<GlbMesh> meshes = new ArrayList<>();
        int count = arrayList.size();
        for (int index = 0; index < count; index++) {
            // getOrNull skips ids outside the element list instead of throwing, so such an id adds
            // nothing.
            GlbMesh glbMesh = (GlbMesh) CollectionsKt.getOrNull(modelRenderer.elements, ((Number) arrayList.get(index)).intValue());
            if (glbMesh != null) {
                meshes.add(glbMesh);
            }
        }
        // Map is presized from the mesh count with a floor of 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(meshes, 10));
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap<String, GlbMesh> linkedHashMap = new LinkedHashMap<>(capacity);
        int meshCount = meshes.size();
        for (int index = 0; index < meshCount; index++) {
            GlbMesh glbMesh = meshes.get(index);
            // One representative mesh per type name: a later mesh of the same type replaces the
            // stored one, while the key keeps its first-seen position.
            linkedHashMap.put(ModelRenderer.elementTypeName(glbMesh), glbMesh);
        }
        Set<String> keySet = linkedHashMap.keySet();
        int p0 = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(keySet, 10));
        if (p0 < 16) {
            p0 = 16;
        }
        // An empty, insertion-ordered set per selected type, so categories come out in the order
        // types first appear in the selection.
        LinkedHashMap<String, LinkedHashSet<Integer>> linkedHashMap2 = new LinkedHashMap<>(p0);
        Iterator<String> it2 = keySet.iterator();
        while (it2.hasNext()) {
            linkedHashMap2.put(it2.next(), new LinkedHashSet<>());
        }
        // Scans the whole model, not only the selection, so a category lists every element of that
        // type.
        int size = modelRenderer.elements.size();
        for (int i = 0; i < size; i++) {
            // Elements whose resolveId points elsewhere are skipped, so only elements resolving to
            // themselves are listed.
            if (modelRenderer.resolveId(i) == i) {
                LinkedHashSet<Integer> ids = linkedHashMap2.get(ModelRenderer.elementTypeName((GlbMesh) modelRenderer.elements.get(i)));
                // A null set means the element's type was not selected; it is ignored.
                if (ids != null) {
                    ids.add(Integer.valueOf(i));
                }
            }
        }
        ArrayList arrayList2 = new ArrayList();
        for (Map.Entry<String, LinkedHashSet<Integer>> entry2 : linkedHashMap2.entrySet()) {
            String key = entry2.getKey();
            LinkedHashSet<Integer> value = entry2.getValue();
            // getValue cannot miss here because both maps share the same keys.
            GlbMesh glbMesh = (GlbMesh) MapsKt.getValue(linkedHashMap, key);
            ElementCategory elementCategory = null;
            // A type whose set stayed empty yields no category and is dropped below.
            if (!value.isEmpty()) {
                ElementMetadata elementMetadata = glbMesh.metadata;
                String fallback = glbMesh.meshType;
                String type = fallback;
                // The type text comes from the metadata IFC type when it is not blank,
                // otherwise from meshType. The fallback name comes from layerName under the same
                // check.
                if (elementMetadata != null) {
                    String ifcType = elementMetadata.getIfcType();
                    if (ifcType != null && !StringsKt.isBlank(ifcType)) {
                        type = ifcType;
                    }
                }
                String layerName = glbMesh.layerName;
                if (!StringsKt.isBlank(layerName)) {
                    fallback = layerName;
                }
                // Example: " IfcWallStandardCase " trims and lowercases to "ifcwallstandardcase",
                // loses "ifc" and "standardcase", and "wall" is looked up in the type-name table.
                String s = StringsKt.trim(type).toString().toLowerCase(Locale.ROOT);
                Map map = (Map) ElementTypeNames.elementTypes;
                // Known IFC types are looked up without the "ifc" prefix and "standardcase" suffix
                String str2 = (String) map.get(StringsKt.removeSuffix(StringsKt.removePrefix(s, "ifc"), "standardcase"));
                if (str2 == null) {
                    // Unknown types are named from the layer name, or from meshType when the layer
                    // name is blank.
                    str2 = ColorUtils.formatTypeName(fallback);
                }
                elementCategory = new ElementCategory(key, str2, value);
            }
            if (elementCategory != null) {
                arrayList2.add(elementCategory);
            }
        }
        ArCalloutController arCalloutController = this.host;
        // The category list is handed to the activity's UI thread together with the token,
        // renderer and original selection.
        arCalloutController.activity.runOnUiThread(new ViewerTask(this.token, arCalloutController, modelRenderer, selected, arrayList2));
        return Unit.INSTANCE;
    }
}
