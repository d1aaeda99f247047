package app.ar3;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import app.viewer.GlbMesh;
import app.viewer.GlbModel;
import app.viewer.SheetDragListener;

import com.example.bim_inspector.ElementMetadata;
import com.example.bim_inspector.ui.BoundingBox;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * GLES 3 renderer of the GLB model, used by the main-screen preview and by the AR screen. Each
 * mesh of the model is one element: it gets its own GPU buffers (one BatchMesh) and its own
 * selection, visibility, opacity and section state. Everything is in model space; in AR the
 * anchor matrix places the model in the world.
 *
 * Element state may be keyed by a mesh index or by the index of the element's first mesh (see
 * resolveId): a key on that first mesh applies to every mesh of the element.
 */
public final class ModelRenderer {
    private static final String TAG = "ModelRenderer";
    /** Alpha of elements that are not highlighted while highlightMode (x-ray) is on. */
    private static final float XRAY_ALPHA = 0.15f;
    private static final float[] HIGHLIGHT = {0.43f, 0.21f, 0.85f};
    private static final int GL_TEXTURE_MAX_ANISOTROPY_EXT = 0x84FE;

    /** Guards viewProjection, hasPose, poseTimeNanos and the anchor matrix. */
    public final Object lock = new Object();

    // Model data
    public List<GlbMesh> elements = Collections.emptyList();
    public List<BatchMesh> batches = Collections.emptyList();
    public BoundingBox bounds;
    public volatile ElementSpatialIndex spatialIndex;
    /** Each element's first mesh is the parent of its other meshes. */
    public volatile ElementHierarchy hierarchy;
    /** Layer (or, without one, the mesh type) of every element, shown by the layer panel. */
    public Map<Integer, String> categoryByIndex = Collections.emptyMap();
    /** Draw with the classified material colours instead of the model's own colours. */
    public boolean appearanceMode;

    // Visibility and selection
    public Set<Integer> hiddenIds = Collections.emptySet();
    public Set<String> hiddenCategories = Collections.emptySet();
    public boolean hiddenCategoriesLoaded;
    /** Per-element override: true hides, false shows unless its category is hidden. */
    public Map<Integer, Boolean> hiddenOverrides = new HashMap<>();
    /** Layer-panel isolation: when not null only these elements are drawn. */
    public HashSet<Integer> isolatedIndices;
    /** The selected elements (may be null, read as empty). */
    public HashSet<Integer> selection = new HashSet<>();
    /** The selection with every mesh of the selected elements. */
    public Set<Integer> expandedSelection = Collections.emptySet();
    public Set<Integer> markedIds = Collections.emptySet();
    public Map<Integer, Boolean> savedMarks = new HashMap<>();
    public Set<Integer> pinnedIds = Collections.emptySet();
    public boolean focusSelection;
    /** Only the selection is drawn. */
    public boolean isolated;

    // Opacity
    /** Layer-panel opacity per element. */
    public Map<Integer, Float> opacityOverrides = Collections.emptyMap();
    /** Opacity given to the selection; dropped when an element leaves the selection. */
    public Map<Integer, Float> alphaOverrides = Collections.emptyMap();
    public float defaultAlpha = 1f;

    // Section cuts
    public PreviewSection sectionState = new PreviewSection();
    /** A plane section (sectionState) is set. */
    public boolean sectionMode;
    /** Camera-distance cut, for every element or for a set of elements. */
    public CameraSection sectionSettings = new CameraSection();
    /** The AR section cut is limited to the selection. */
    public boolean initialized;
    /**
     * Preview mode: the renderer applies defaultAlpha itself and honours sectionState. In AR it is
     * false and the compositor applies defaultAlpha.
     */
    public boolean sectionActive;
    /** Fragments farther than this from the camera are dropped; 0 turns it off. */
    public float clipRadius;
    public List<BatchMesh> opaqueDraws = Collections.emptyList();
    public List<BatchMesh> transparentDraws = Collections.emptyList();

    // Render flags
    /** Visibility, selection, opacity or section state changed: draw lists are rebuilt. */
    public volatile boolean dirty = true;
    /** The geometry seen by the shadow map changed. */
    public volatile boolean needsRebuild;
    public boolean texturesEnabled;
    /** X-ray: everything but the highlighted elements is drawn faint. */
    public boolean highlightMode;
    public boolean shadowsEnabled;
    public int displayStyle;
    public boolean redrawRequested;
    public boolean cullEnabled;
    public boolean cullSuppressed;
    public boolean reverseDepth;
    public boolean pickReady;
    public boolean hoverEnabled;
    public boolean pickingAvailable = true;

    // Camera, lights, anchor
    public final float[] cameraPosition = new float[3];
    public final float[] keyLightDirection = {0.4f, -0.8f, -0.5f};
    public final float[] fillLightDirection = {-0.6f, 0.4f, 0.3f};
    /** Last view-projection times the anchor matrix: maps model space to clip space. */
    public final float[] viewProjection = new float[16];
    public boolean hasPose;
    public long poseTimeNanos;
    public final float[] anchorMatrix = new float[16];
    public boolean anchored;

    // GL and per-model internals
    private int program;
    private ShaderUniforms uniforms;
    private int useTextureLocation = -1;
    private ShadowMap shadowMap = new ShadowMap();
    private boolean anisotropySupported;
    private boolean anisotropicFiltering;
    private boolean onGpu;
    private boolean uploadPending;
    private String modelId;
    private int[] groupRep = new int[0];
    private Map<Integer, List<Integer>> groupMembers = Collections.emptyMap();
    private float[][] meshMatrices = new float[0][];
    private float[] previewPlane;
    private float[] cameraPlane;
    private final float[] modelCamera = new float[3];
    private final float[] modelKeyLight = new float[3];
    private final float[] modelFillLight = new float[3];

    public ModelRenderer() {
        Matrix.setIdentityM(anchorMatrix, 0);
    }

    // ---------------------------------------------------------------- lifecycle

    /** Builds the shader for a new GL context. A failure leaves the renderer drawing nothing. */
    public final void initGlResources() {
        try {
            program = ShaderProgram.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            uniforms = new ShaderUniforms(program);
            useTextureLocation = GLES20.glGetUniformLocation(program, "uUseTexture");
        } catch (RuntimeException e) {
            Log.w(TAG, "Model shader unavailable", e);
            program = 0;
        }
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        anisotropySupported = extensions != null && extensions.contains("GL_EXT_texture_filter_anisotropic");
        // Names from an earlier context are invalid here, so the buffers are uploaded again.
        shadowMap = new ShadowMap();
        onGpu = false;
        uploadPending = !elements.isEmpty();
        dirty = true;
    }

    /** Takes a model: element groups, bounds and GPU buffers. State is kept for the same model. */
    public final void loadModel(GlbModel model) {
        boolean sameModel = model.sourceId.equals(modelId) && model.elements.size() == elements.size();
        deleteBuffers();
        elements = model.elements;
        modelId = model.sourceId;
        bounds = elements.isEmpty() ? null : model.toBoundingBox();
        buildGroups();
        if (!sameModel) {
            resetElementState();
        }
        uploadBatches();
        dirty = true;
        needsRebuild = true;
    }

    /** Frees the GL objects; the model and its state stay for a later initGlResources. */
    public final void releaseGpuResources() {
        deleteBuffers();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = 0;
        uniforms = null;
        shadowMap.releaseShadowMap();
    }

    private void buildGroups() {
        int count = elements.size();
        LinkedHashMap<String, Integer> firstByKey = new LinkedHashMap<>();
        Map<Integer, List<Integer>> members = new HashMap<>();
        Map<Integer, String> categories = new LinkedHashMap<>();
        groupRep = new int[count];
        int[] parents = new int[count];
        meshMatrices = new float[count][];
        for (int i = 0; i < count; i++) {
            GlbMesh mesh = elements.get(i);
            Integer rep = firstByKey.get(elementKey(mesh));
            if (rep == null) {
                rep = i;
                firstByKey.put(elementKey(mesh), i);
            }
            groupRep[i] = rep;
            parents[i] = rep == i ? -1 : rep;
            members.computeIfAbsent(rep, key -> new ArrayList<>()).add(i);
            categories.put(i, categoryOf(mesh));
            meshMatrices[i] = meshMatrix(mesh);
        }
        groupMembers = members;
        categoryByIndex = categories;
        hierarchy = new ElementHierarchy(parents);
    }

    private void resetElementState() {
        ElementSpatialIndex index = spatialIndex;
        if (index != null) {
            index.close();
        }
        spatialIndex = null;
        selection = new HashSet<>();
        expandedSelection = Collections.emptySet();
        hiddenIds = Collections.emptySet();
        hiddenCategories = Collections.emptySet();
        hiddenCategoriesLoaded = false;
        hiddenOverrides = new HashMap<>();
        isolatedIndices = null;
        isolated = false;
        opacityOverrides = Collections.emptyMap();
        alphaOverrides = Collections.emptyMap();
        markedIds = Collections.emptySet();
        savedMarks = new HashMap<>();
        pinnedIds = Collections.emptySet();
        sectionState = new PreviewSection();
        sectionMode = false;
        sectionSettings = new CameraSection();
    }

    private void uploadBatches() {
        ArrayList<BatchMesh> list = new ArrayList<>(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            list.add(uploadMesh(i, elements.get(i)));
        }
        batches = list;
        onGpu = true;
        uploadPending = false;
    }

    private static BatchMesh uploadMesh(int index, GlbMesh mesh) {
        int[] ids = new int[2];
        GLES20.glGenBuffers(2, ids, 0);
        Buffer vertices = ((Buffer) mesh.vertexBuffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices, GLES20.GL_STATIC_DRAW);
        Buffer indices = ((Buffer) mesh.indexBuffer).position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ids[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexCount * indexSize(mesh.indexType), indices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        // Vertex layout: position, then normal when present, then texture coordinates.
        int stride = mesh.vertexStride > 0 ? mesh.vertexStride : 3;
        int normalOffset = mesh.hasNormals && stride >= 6 ? 3 : -1;
        int uvStart = normalOffset >= 0 ? 6 : 3;
        int uvOffset = stride >= uvStart + 2 ? uvStart : -1;
        Integer texture = mesh.textureId;
        boolean hasTexture = texture != null && texture > 0 && uvOffset >= 0;
        MaterialType appearance = ModelAxisDialogs.classifyMaterial(mesh.metadata, false, mesh.color[3]);
        return new BatchMesh(ids[0], ids[1], mesh.indexCount, mesh.indexType, mesh.color.clone(), hasTexture,
                hasTexture ? texture : 0, normalOffset >= 0, stride, normalOffset, uvOffset, categoryOf(mesh),
                mesh.meshType, Collections.singletonList(index), appearance);
    }

    private void deleteBuffers() {
        if (!onGpu) {
            return;
        }
        int[] ids = new int[batches.size() * 2];
        for (int i = 0; i < batches.size(); i++) {
            ids[i * 2] = batches.get(i).vbo;
            ids[i * 2 + 1] = batches.get(i).ibo;
        }
        GLES20.glDeleteBuffers(ids.length, ids, 0);
        onGpu = false;
    }

    private static int indexSize(int indexType) {
        return indexType == GLES20.GL_UNSIGNED_INT ? 4 : indexType == GLES20.GL_UNSIGNED_SHORT ? 2 : 1;
    }

    private static float[] meshMatrix(GlbMesh mesh) {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, mesh.position[0], mesh.position[1], mesh.position[2]);
        Matrix.scaleM(matrix, 0, mesh.scale[0], mesh.scale[1], mesh.scale[2]);
        return matrix;
    }

    // ---------------------------------------------------------------- selection and visibility

    public final void setSelection(Set<Integer> ids) {
        HashSet<Integer> next = ids == null ? new HashSet<>() : new HashSet<>(ids);
        Set<Integer> expanded = expand(next);
        // The selection's own opacity goes with it.
        LinkedHashMap<Integer, Float> overrides = new LinkedHashMap<>(alphaOverrides);
        overrides.keySet().removeIf(key -> !next.contains(key) && !expanded.contains(key));
        alphaOverrides = overrides;
        selection = next;
        expandedSelection = expanded;
        if (expanded.isEmpty()) {
            isolated = false;
        }
        dirty = true;
    }

    public final void toggleIsolation() {
        isolated = !isolated && !selectedIndices().isEmpty();
        dirty = true;
    }

    public final HashSet<Integer> getHiddenIndices() {
        return new HashSet<>(hiddenIds);
    }

    public final void setHiddenIndices(Set<Integer> ids) {
        hiddenIds = ids == null ? Collections.emptySet() : new HashSet<>(ids);
        dirty = true;
    }

    public final void setIsolatedIndices(Set<Integer> ids) {
        isolatedIndices = ids == null ? null : new HashSet<>(ids);
        dirty = true;
    }

    /** True when nothing is selected or every selected element is in hiddenIds. */
    public final boolean allVisibleHidden() {
        Set<Integer> selected = selection;
        if (selected != null) {
            for (Integer id : selected) {
                if (!inSet(hiddenIds, id)) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean isVisible(int index) {
        return isVisible(index, isolated ? selectedIndices() : null);
    }

    public final Set<Integer> getVisibleIndices() {
        Set<Integer> selected = isolated ? selectedIndices() : null;
        LinkedHashSet<Integer> visible = new LinkedHashSet<>();
        for (int i = 0; i < elements.size(); i++) {
            if (isVisible(i, selected)) {
                visible.add(i);
            }
        }
        return visible;
    }

    /** isolatedSelection is the selection when isolated is on, else null. */
    private boolean isVisible(int index, Set<Integer> isolatedSelection) {
        if (index < 0 || index >= elements.size()) {
            return false;
        }
        if (isolatedSelection != null && !isolatedSelection.contains(index)) {
            return false;
        }
        if (isolatedIndices != null && !inSet(isolatedIndices, index)) {
            return false;
        }
        boolean categoryHidden = hiddenCategories.contains(categoryByIndex.get(index));
        Boolean override = hiddenOverrides.get(index);
        if (override != null) {
            return !override && !categoryHidden;
        }
        return !categoryHidden && !inSet(hiddenIds, index);
    }

    /** Every mesh of the selected elements. */
    private Set<Integer> selectedIndices() {
        Set<Integer> selected = expand(selection);
        if (expandedSelection != null) {
            selected.addAll(expandedSelection);
        }
        return selected;
    }

    private Set<Integer> expand(Set<Integer> ids) {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        if (ids != null) {
            for (Integer id : ids) {
                result.addAll(membersOf(id));
            }
        }
        return result;
    }

    private List<Integer> membersOf(int index) {
        if (index < 0 || index >= groupRep.length) {
            return Collections.emptyList();
        }
        return groupMembers.get(groupRep[index]);
    }

    /** The set holds the mesh or the first mesh of its element. */
    private boolean inSet(Set<Integer> set, int index) {
        return set != null && (set.contains(index) || set.contains(resolveId(index)));
    }

    // ---------------------------------------------------------------- opacity

    public final void setDefaultAlpha(float alpha) {
        defaultAlpha = alpha;
        dirty = true;
    }

    /** Gives the selected elements their own opacity. */
    public final void setIsolatedAlpha(float alpha) {
        LinkedHashMap<Integer, Float> overrides = new LinkedHashMap<>(alphaOverrides);
        if (selection != null) {
            for (Integer id : selection) {
                overrides.put(id, alpha);
            }
        }
        for (Integer id : expandedSelection) {
            overrides.put(id, alpha);
        }
        alphaOverrides = overrides;
        dirty = true;
    }

    /** Mean opacity of the selected elements, or defaultAlpha with nothing selected. */
    public final float averageOpacity() {
        Set<Integer> selected = selectedIndices();
        if (selected.isEmpty()) {
            return defaultAlpha;
        }
        float sum = 0f;
        for (Integer index : selected) {
            sum += opacityOf(index, defaultAlpha);
        }
        return sum / selected.size();
    }

    private float opacityOf(int index, float base) {
        Float alpha = lookup(alphaOverrides, index);
        if (alpha == null) {
            alpha = lookup(opacityOverrides, index);
        }
        return alpha != null ? alpha : base;
    }

    private Float lookup(Map<Integer, Float> map, int index) {
        Float value = map.get(index);
        return value != null ? value : map.get(resolveId(index));
    }

    // ---------------------------------------------------------------- section cuts

    /** A selection-only section is limited to the current selection. */
    public final void setSectionState(PreviewSection state) {
        PreviewSection next = state == null ? new PreviewSection() : state;
        if (next.selectedOnly) {
            // Mask 0x6F keeps every field but elements.
            next = PreviewSection.copy(next, 0, 0f, false, false, selectedIndices(), 0f, 0f, 0x6F);
        }
        sectionState = next;
        sectionMode = next.hasValidRange();
        dirty = true;
    }

    /** Camera-distance cut for the given elements (all of them when ids is null). */
    public final void setSectionSettings(float distance, Set<Integer> ids) {
        sectionSettings = new CameraSection(distance, ids == null ? null : expand(ids));
        dirty = true;
    }

    /** The cut plane of an element (kept side: dot(plane, p) >= 0), or null. */
    private float[] planeFor(int index) {
        PreviewSection section = sectionState;
        if (sectionActive && previewPlane != null
                && (section.elements == null || inSet(section.elements, index))) {
            return previewPlane;
        }
        CameraSection cut = sectionSettings;
        if (cameraPlane != null && (cut.elements == null || inSet(cut.elements, index))) {
            return cameraPlane;
        }
        return null;
    }

    private void updatePlanes() {
        previewPlane = sectionPlane(sectionState, bounds);
        cameraPlane = null;
        double[] origin = new double[3];
        double[] direction = new double[3];
        float distance = sectionSettings.distance;
        if (distance > 0f && cameraRay(0f, 0f, origin, direction)) {
            double offset = -dot(direction, origin) - distance;
            cameraPlane = new float[]{(float) direction[0], (float) direction[1], (float) direction[2], (float) offset};
        }
    }

    /** low, high and fraction are parts of the model size along the axis. */
    private static float[] sectionPlane(PreviewSection section, BoundingBox box) {
        if (!section.hasValidRange() || box == null || section.axis < 0 || section.axis > 2) {
            return null;
        }
        float min = section.axis == 0 ? box.getMinX() : section.axis == 1 ? box.getMinY() : box.getMinZ();
        float size = section.axis == 0 ? box.getSizeX() : section.axis == 1 ? box.getSizeY() : box.getSizeZ();
        float cut = min + size * (section.low + section.fraction * (section.high - section.low));
        float[] plane = new float[4];
        // Keeps what lies below the cut, or above it when reversed.
        float sign = section.reverse ? 1f : -1f;
        plane[section.axis] = sign;
        plane[3] = -sign * cut;
        return plane;
    }

    // ---------------------------------------------------------------- element info

    /** Index of the first mesh of the element that holds this mesh. */
    public final int resolveId(int index) {
        return index >= 0 && index < groupRep.length ? groupRep[index] : index;
    }

    /** The meshes of the element that holds this mesh. */
    public final List<GlbMesh> getElementsFor(int index) {
        ArrayList<GlbMesh> meshes = new ArrayList<>();
        for (Integer member : membersOf(index)) {
            meshes.add(elements.get(member));
        }
        return meshes;
    }

    public final ElementInfo buildElementInfo(int index) {
        if (index < 0 || index >= elements.size()) {
            return null;
        }
        GlbMesh mesh = elements.get(index);
        ElementMetadata metadata = mesh.metadata;
        List<GlbMesh> parts = getElementsFor(index);
        int triangles = 0;
        for (GlbMesh part : parts) {
            triangles += part.indexCount / 3;
        }
        LinkedHashMap<String, String> properties = metadata == null
                ? new LinkedHashMap<>() : new LinkedHashMap<>(metadata.getProperties());
        String material = metadata == null ? "" : metadata.getMaterial();
        return new ElementInfo(index, mesh.meshName, mesh.layerName, elementTypeName(mesh), elementKey(mesh),
                material, triangles, properties, dimensionsOf(parts));
    }

    /** Summary lines (layers, materials) of a group of elements. */
    public final List<String> categoryDetails(Set<Integer> ids) {
        LinkedHashSet<String> layers = new LinkedHashSet<>();
        LinkedHashSet<String> materials = new LinkedHashSet<>();
        for (Integer id : ids) {
            for (GlbMesh mesh : getElementsFor(id)) {
                layers.add(categoryOf(mesh));
                if (mesh.metadata != null && !StringsKt.isBlank(mesh.metadata.getMaterial())) {
                    materials.add(mesh.metadata.getMaterial().trim());
                }
            }
        }
        ArrayList<String> lines = new ArrayList<>();
        if (!layers.isEmpty()) {
            lines.add("Слои: " + String.join(", ", layers));
        }
        if (!materials.isEmpty()) {
            lines.add("Материалы: " + String.join(", ", materials));
        }
        return lines;
    }

    /** IFC type when the metadata has one, else the mesh type. */
    public static String elementTypeName(GlbMesh mesh) {
        String ifcType = mesh.metadata == null ? null : mesh.metadata.getIfcType();
        return ifcType == null || StringsKt.isBlank(ifcType) ? mesh.meshType : ifcType;
    }

    /** Stable names (mesh ids) of elements, for saving visibility across sessions. */
    public final Set<String> namesOf(Set<Integer> ids) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Integer id : ids) {
            if (id >= 0 && id < elements.size()) {
                names.add(elements.get(id).meshId);
            }
        }
        return names;
    }

    public final HashSet<Integer> findIndicesByName(Set<String> names) {
        HashSet<Integer> indices = new HashSet<>();
        for (int i = 0; i < elements.size(); i++) {
            if (names.contains(elements.get(i).meshId)) {
                indices.add(i);
            }
        }
        return indices;
    }

    /** suspend: volume of the meshes, computed on Dispatchers.Default; null without volume. */
    public final Object computeQuantity(List<GlbMesh> meshes, Continuation<? super Quantity> continuation) {
        return BuildersKt.withContext(Dispatchers.getDefault(), (scope, inner) -> quantityOf(meshes), continuation);
    }

    /** Approximate when a mesh is not a closed surface. */
    private static Quantity quantityOf(List<GlbMesh> meshes) {
        double volume = 0.0;
        boolean approximate = false;
        boolean concrete = false;
        for (GlbMesh mesh : meshes) {
            volume += Math.abs(signedVolume(mesh));
            approximate |= !isClosed(mesh);
            concrete |= ModelAxisDialogs.classifyMaterial(mesh.metadata, false, mesh.color[3]) == MaterialType.CONCRETE;
        }
        return volume > 1e-9 ? new Quantity(volume, approximate, concrete) : null;
    }

    private static float[] dimensionsOf(List<GlbMesh> meshes) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (GlbMesh mesh : meshes) {
            int stride = mesh.vertexStride > 0 ? mesh.vertexStride : 3;
            for (int v = 0; v < mesh.vertexBuffer.capacity() / stride; v++) {
                for (int axis = 0; axis < 3; axis++) {
                    float value = coord(mesh, v, axis);
                    min[axis] = Math.min(min[axis], value);
                    max[axis] = Math.max(max[axis], value);
                }
            }
        }
        if (min[0] > max[0]) {
            return null;
        }
        return new float[]{max[0] - min[0], max[1] - min[1], max[2] - min[2]};
    }

    /** Sum of the signed tetrahedra spanned by the triangles and the origin. */
    private static double signedVolume(GlbMesh mesh) {
        double sum = 0.0;
        for (int k = 0; k + 2 < mesh.indexCount; k += 3) {
            int a = readIndex(mesh, k);
            int b = readIndex(mesh, k + 1);
            int c = readIndex(mesh, k + 2);
            double ax = coord(mesh, a, 0), ay = coord(mesh, a, 1), az = coord(mesh, a, 2);
            double bx = coord(mesh, b, 0), by = coord(mesh, b, 1), bz = coord(mesh, b, 2);
            double cx = coord(mesh, c, 0), cy = coord(mesh, c, 1), cz = coord(mesh, c, 2);
            sum += ax * (by * cz - bz * cy) - ay * (bx * cz - bz * cx) + az * (bx * cy - by * cx);
        }
        return sum / 6.0;
    }

    /** Every edge, after welding equal positions, is shared by two triangles in opposite directions. */
    private static boolean isClosed(GlbMesh mesh) {
        HashMap<String, Integer> welded = new HashMap<>();
        HashMap<Long, int[]> edges = new HashMap<>();
        for (int k = 0; k + 2 < mesh.indexCount; k += 3) {
            int[] corners = new int[3];
            for (int j = 0; j < 3; j++) {
                corners[j] = weld(mesh, readIndex(mesh, k + j), welded);
            }
            for (int j = 0; j < 3; j++) {
                int from = corners[j];
                int to = corners[(j + 1) % 3];
                if (from == to) {
                    continue;
                }
                int[] count = edges.computeIfAbsent(((long) Math.min(from, to) << 32) | Math.max(from, to), key -> new int[2]);
                count[0]++;
                count[1] += from < to ? 1 : -1;
            }
        }
        for (int[] count : edges.values()) {
            if (count[0] != 2 || count[1] != 0) {
                return false;
            }
        }
        return !edges.isEmpty();
    }

    /** Vertices closer than 0.01 mm share one welded index. */
    private static int weld(GlbMesh mesh, int vertex, HashMap<String, Integer> welded) {
        String key = Math.round(coord(mesh, vertex, 0) * 1e5) + ","
                + Math.round(coord(mesh, vertex, 1) * 1e5) + "," + Math.round(coord(mesh, vertex, 2) * 1e5);
        Integer index = welded.get(key);
        if (index == null) {
            index = welded.size();
            welded.put(key, index);
        }
        return index;
    }

    /** Model-space coordinate: the raw value scaled, then moved by the mesh position. */
    private static float coord(GlbMesh mesh, int vertex, int axis) {
        int stride = mesh.vertexStride > 0 ? mesh.vertexStride : 3;
        return mesh.vertexBuffer.get(vertex * stride + axis) * mesh.scale[axis] + mesh.position[axis];
    }

    private static int readIndex(GlbMesh mesh, int position) {
        Object buffer = mesh.indexBuffer;
        if (buffer instanceof IntBuffer) {
            return ((IntBuffer) buffer).get(position);
        }
        if (buffer instanceof ShortBuffer) {
            return ((ShortBuffer) buffer).get(position) & 0xFFFF;
        }
        return ((ByteBuffer) buffer).get(position) & 0xFF;
    }

    private static String elementKey(GlbMesh mesh) {
        String id = mesh.metadata == null ? null : mesh.metadata.getElementId();
        return id == null || StringsKt.isBlank(id) ? mesh.meshId : id;
    }

    private static String categoryOf(GlbMesh mesh) {
        return mesh.layerName.isEmpty() ? mesh.meshType : mesh.layerName;
    }

    // ---------------------------------------------------------------- camera, lights, anchor

    public final BoundingBox getBounds() {
        return bounds;
    }

    public final void setAnchorMatrix(float[] matrix) {
        synchronized (lock) {
            System.arraycopy(matrix, 0, anchorMatrix, 0, 16);
            anchored = true;
        }
    }

    /** The model-to-world matrix, or null before the model is anchored. */
    public final float[] getAnchorMatrixCopy() {
        synchronized (lock) {
            return anchored ? anchorMatrix.clone() : null;
        }
    }

    /** Stores the view-projection (times the anchor matrix) that draws and picking use. */
    public final void updateViewMatrix(float[] viewProjectionMatrix) {
        synchronized (lock) {
            if (anchored) {
                Matrix.multiplyMM(viewProjection, 0, viewProjectionMatrix, 0, anchorMatrix, 0);
            } else {
                System.arraycopy(viewProjectionMatrix, 0, viewProjection, 0, 16);
            }
            hasPose = true;
            poseTimeNanos = System.nanoTime();
        }
    }

    /** Turns the fixed key and fill lights with the view. */
    public final void updateLightDirection(float[] view) {
        transformPoint(view, 0.4f, -0.8f, -0.5f, keyLightDirection);
        transformPoint(view, -0.6f, 0.4f, 0.3f, fillLightDirection);
    }

    public final void useReverseDepth() {
        reverseDepth = true;
    }

    public final void setAnisotropicFiltering(boolean enabled) {
        anisotropicFiltering = enabled;
    }

    /** Distance from the camera position to a point (x, y, z). */
    public final float distanceToCamera(float[] point) {
        float dx = point[0] - cameraPosition[0];
        float dy = point[1] - cameraPosition[1];
        float dz = point[2] - cameraPosition[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Applies the rotation part of m to (x, y, z), a direction: the translation is ignored. */
    public static void transformPoint(float[] m, float x, float y, float z, float[] out) {
        out[0] = m[0] * x + m[4] * y + m[8] * z;
        out[1] = m[1] * x + m[5] * y + m[9] * z;
        out[2] = m[2] * x + m[6] * y + m[10] * z;
    }

    // ---------------------------------------------------------------- picking

    /**
     * Picks the nearest visible element under (x, y), in parts of the view (0..1, y down), and
     * passes a SurfaceHit in model space, or null, to the callback. Builds the spatial index when
     * there is none.
     */
    public final void pickAt(float x, float y, Function1 callback) {
        double[] origin = new double[3];
        double[] direction = new double[3];
        if (!pickingAvailable || elements.isEmpty() || !cameraRay(2f * x - 1f, 1f - 2f * y, origin, direction)) {
            callback.invoke(null);
            return;
        }
        ElementSpatialIndex index = spatialIndex;
        if (index == null) {
            index = new ElementSpatialIndex(elements);
            spatialIndex = index;
        }
        updatePlanes();
        callback.invoke(nearestHit(index, origin, direction));
    }

    private SurfaceHit nearestHit(ElementSpatialIndex index, double[] origin, double[] direction) {
        List trees = index.elements();
        Set<Integer> selected = isolated ? selectedIndices() : null;
        double best = Double.POSITIVE_INFINITY;
        int bestIndex = -1;
        for (int i = 0; i < trees.size(); i++) {
            double[] range = {0.0, best};
            if (!isVisible(i, selected) || !clipRange(planeFor(i), origin, direction, range)) {
                continue;
            }
            Double t = ((MeshBvh) trees.get(i)).firstHit(origin, direction, range[1], range[0]);
            if (t != null && t < best) {
                best = t;
                bestIndex = i;
            }
        }
        if (bestIndex < 0) {
            return null;
        }
        float[] point = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            point[axis] = (float) (origin[axis] + direction[axis] * best);
        }
        return new SurfaceHit(point, bestIndex);
    }

    /** Narrows the ray range [range0, range1] to the kept side of the plane; false if empty. */
    private static boolean clipRange(float[] plane, double[] origin, double[] direction, double[] range) {
        if (plane == null) {
            return true;
        }
        double start = plane[0] * origin[0] + plane[1] * origin[1] + plane[2] * origin[2] + plane[3];
        double slope = plane[0] * direction[0] + plane[1] * direction[1] + plane[2] * direction[2];
        if (Math.abs(slope) < 1e-12) {
            return start >= 0.0;
        }
        double crossing = -start / slope;
        if (slope > 0) {
            range[0] = Math.max(range[0], crossing);
        } else {
            range[1] = Math.min(range[1], crossing);
        }
        return range[0] <= range[1];
    }

    /** Model-space ray through a point in normalized device coordinates, from the near plane. */
    private boolean cameraRay(float ndcX, float ndcY, double[] origin, double[] direction) {
        float[] inverse = new float[16];
        synchronized (lock) {
            if (!hasPose || !Matrix.invertM(inverse, 0, viewProjection, 0)) {
                return false;
            }
        }
        float nearZ = reverseDepth ? 1f : -1f;
        float[] near = unproject(inverse, ndcX, ndcY, nearZ);
        float[] far = unproject(inverse, ndcX, ndcY, -nearZ);
        if (near == null || far == null) {
            return false;
        }
        double length = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            origin[axis] = near[axis];
            direction[axis] = far[axis] - near[axis];
            length += direction[axis] * direction[axis];
        }
        length = Math.sqrt(length);
        if (!(length > 1e-12)) {
            return false;
        }
        for (int axis = 0; axis < 3; axis++) {
            direction[axis] /= length;
        }
        return true;
    }

    private static float[] unproject(float[] inverse, float x, float y, float z) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, inverse, 0, new float[]{x, y, z, 1f}, 0);
        if (Math.abs(out[3]) < 1e-12f) {
            return null;
        }
        return new float[]{out[0] / out[3], out[1] / out[3], out[2] / out[3]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    // ---------------------------------------------------------------- drawing

    /** Draws the model with the view-projection mvp; box places the shadow camera. */
    public final void draw(float[] mvp, BoundingBox box) {
        updateViewMatrix(mvp);
        if (dirty) {
            dirty = false;
            rebuildDrawLists();
            needsRebuild = true;
        }
        if (needsRebuild) {
            needsRebuild = false;
            shadowMap.dirty = true;
        }
        redrawRequested = false;
        if (program == 0) {
            return;
        }
        if (uploadPending) {
            uploadBatches();
            rebuildDrawLists();
        }
        updatePlanes();
        updateModelSpaceLights();
        boolean shadows = shadowsEnabled && box != null
                && shadowMap.renderShadowMap(box, modelKeyLight, new SheetDragListener(6, this));
        GLES20.glUseProgram(program);
        setFrameState(shadows);
        drawItems(opaqueDraws);
        GLES20.glDepthMask(false);
        drawItems(transparentDraws);
        GLES20.glDepthMask(true);
        GLES20.glUseProgram(0);
    }

    /** Splits the visible elements into opaque and transparent draws with their final colour. */
    private void rebuildDrawLists() {
        Set<Integer> selected = selectedIndices();
        Set<Integer> isolatedSelection = isolated ? selected : null;
        // In AR the compositor applies defaultAlpha unless elements carry their own opacity.
        float base = sectionActive || !alphaOverrides.isEmpty() ? defaultAlpha : 1f;
        ArrayList<BatchMesh> opaque = new ArrayList<>();
        ArrayList<BatchMesh> transparent = new ArrayList<>();
        for (BatchMesh batch : batches) {
            int index = indexOf(batch);
            if (!isVisible(index, isolatedSelection)) {
                continue;
            }
            boolean highlighted = selected.contains(index) || inSet(pinnedIds, index) || inSet(markedIds, index);
            float alpha = opacityOf(index, base) * batch.color[3] * (highlightMode && !highlighted ? XRAY_ALPHA : 1f);
            if (alpha > 0.004f) {
                (alpha < 0.999f ? transparent : opaque).add(withColor(batch, colorOf(batch, highlighted, alpha)));
            }
        }
        opaqueDraws = opaque;
        transparentDraws = transparent;
    }

    private float[] colorOf(BatchMesh batch, boolean highlighted, float alpha) {
        float[] rgb = appearanceMode && batch.appearance != MaterialType.SOURCE ? batch.appearance.color : batch.color;
        float[] color = new float[4];
        for (int c = 0; c < 3; c++) {
            color[c] = highlighted ? rgb[c] * 0.6f + HIGHLIGHT[c] * 0.4f : rgb[c];
        }
        color[3] = Math.min(alpha, 1f);
        return color;
    }

    private static BatchMesh withColor(BatchMesh b, float[] color) {
        return new BatchMesh(b.vbo, b.ibo, b.indexCount, b.indexType, color, b.hasTexture, b.textureId, b.hasNormals,
                b.vertexStride, b.normalOffset, b.uvOffset, b.layerName, b.meshType, b.elements, b.appearance);
    }

    private static int indexOf(BatchMesh batch) {
        return ((Number) batch.elements.get(0)).intValue();
    }

    /** Camera and lights in model space (the anchor matrix undone). */
    private void updateModelSpaceLights() {
        float[] inverse = new float[16];
        synchronized (lock) {
            if (!anchored || !Matrix.invertM(inverse, 0, anchorMatrix, 0)) {
                Matrix.setIdentityM(inverse, 0);
            }
        }
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, inverse, 0, new float[]{cameraPosition[0], cameraPosition[1], cameraPosition[2], 1f}, 0);
        System.arraycopy(out, 0, modelCamera, 0, 3);
        transformPoint(inverse, keyLightDirection[0], keyLightDirection[1], keyLightDirection[2], modelKeyLight);
        transformPoint(inverse, fillLightDirection[0], fillLightDirection[1], fillLightDirection[2], modelFillLight);
    }

    private void setFrameState(boolean shadows) {
        ShaderUniforms u = uniforms;
        GLES20.glUniform3fv(u.lightDirLocation, 1, modelKeyLight, 0);
        GLES20.glUniform3fv(u.fillLightDirLocation, 1, modelFillLight, 0);
        GLES20.glUniform3fv(u.cameraPosLocation, 1, modelCamera, 0);
        GLES20.glUniform1f(u.clipRadiusLocation, clipRadius);
        GLES20.glUniform1i(u.textureLocation, 0);
        GLES20.glUniform1i(u.shadowLocation, 1);
        GLES20.glUniform1i(u.shadowsLocation, shadows ? 1 : 0);
        GLES20.glUniformMatrix4fv(u.shadowMatrixLocation, 1, false, shadowMap.lightViewProjection, 0);
        if (shadows) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowMap.textureId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
        if (cullEnabled && !cullSuppressed) {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        } else {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(reverseDepth ? GLES20.GL_GEQUAL : GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void drawItems(List<BatchMesh> draws) {
        ShaderUniforms u = uniforms;
        float[] mvp = new float[16];
        for (BatchMesh batch : draws) {
            int index = indexOf(batch);
            Matrix.multiplyMM(mvp, 0, viewProjection, 0, meshMatrices[index], 0);
            GLES20.glUniformMatrix4fv(u.mvpMatrixLocation, 1, false, mvp, 0);
            GLES20.glUniformMatrix4fv(u.modelMatrixLocation, 1, false, meshMatrices[index], 0);
            GLES20.glUniform4fv(u.colorLocation, 1, batch.color, 0);
            GLES20.glUniform1i(u.hasNormalsLocation, batch.hasNormals ? 1 : 0);
            float[] plane = planeFor(index);
            GLES20.glUniform1i(u.sectionEnabledLocation, plane != null ? 1 : 0);
            if (plane != null) {
                GLES20.glUniform4fv(u.sectionPlaneLocation, 1, plane, 0);
            }
            bindTexture(batch);
            bindAndDraw(batch, true);
        }
    }

    private void bindTexture(BatchMesh batch) {
        boolean textured = texturesEnabled && batch.hasTexture;
        GLES20.glUniform1i(useTextureLocation, textured ? 1 : 0);
        if (textured) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, batch.textureId);
            if (anisotropySupported) {
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GL_TEXTURE_MAX_ANISOTROPY_EXT, anisotropicFiltering ? 8f : 1f);
            }
        }
    }

    /**
     * Shadow pass, run by ShadowMap through SheetDragListener(6) with its program bound: draws the
     * positions of the given items, cut by their section planes.
     */
    public final void drawClippedElements(List<BatchMesh> draws) {
        int program = shadowMap.programId;
        int lightLocation = GLES20.glGetUniformLocation(program, "uLightMatrix");
        float[] matrix = new float[16];
        for (BatchMesh batch : draws) {
            int index = indexOf(batch);
            Matrix.multiplyMM(matrix, 0, shadowMap.lightViewProjection, 0, meshMatrices[index], 0);
            GLES20.glUniformMatrix4fv(lightLocation, 1, false, matrix, 0);
            float[] plane = planeFor(index);
            GLES20.glUniform1i(shadowMap.sectionEnabledLocation, plane != null ? 1 : 0);
            if (plane != null) {
                GLES20.glUniform4fv(shadowMap.sectionPlaneLocation, 1, meshPlane(plane, elements.get(index)), 0);
            }
            bindAndDraw(batch, false);
        }
    }

    /** The shadow program tests raw vertex positions, so the plane takes the mesh transform. */
    private static float[] meshPlane(float[] plane, GlbMesh mesh) {
        float[] s = mesh.scale;
        float[] t = mesh.position;
        return new float[]{plane[0] * s[0], plane[1] * s[1], plane[2] * s[2],
                plane[0] * t[0] + plane[1] * t[1] + plane[2] * t[2] + plane[3]};
    }

    private static void bindAndDraw(BatchMesh batch, boolean withAttributes) {
        int strideBytes = batch.vertexStride * 4;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, batch.vbo);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, strideBytes, 0);
        // The shadow program reads positions only.
        setAttribute(1, 3, withAttributes ? batch.normalOffset : -1, strideBytes);
        setAttribute(2, 2, withAttributes ? batch.uvOffset : -1, strideBytes);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, batch.ibo);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, batch.indexCount, batch.indexType, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    private static void setAttribute(int location, int size, int offset, int strideBytes) {
        if (offset < 0) {
            GLES20.glDisableVertexAttribArray(location);
            return;
        }
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, strideBytes, offset * 4);
    }

    private static final String VERTEX_SHADER = "#version 300 es\n"
            + "layout(location = 0) in vec3 aPosition;\n"
            + "layout(location = 1) in vec3 aNormal;\n"
            + "layout(location = 2) in vec2 aTexCoord;\n"
            + "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uModelMatrix;\n"
            + "out vec3 vPosition;\n"
            + "out vec3 vNormal;\n"
            + "out vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vPosition = (uModelMatrix * vec4(aPosition, 1.0)).xyz;\n"
            + "  vNormal = mat3(uModelMatrix) * aNormal;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "  gl_Position = uMVPMatrix * vec4(aPosition, 1.0);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = "#version 300 es\n"
            + "precision highp float;\n"
            + "precision highp sampler2DShadow;\n"
            + "in vec3 vPosition;\n"
            + "in vec3 vNormal;\n"
            + "in vec2 vTexCoord;\n"
            + "uniform vec4 vColor;\n"
            + "uniform vec3 uLightDir;\n"
            + "uniform vec3 uFillLightDir;\n"
            + "uniform vec3 uCameraPos;\n"
            + "uniform bool uHasNormals;\n"
            + "uniform float uClipRadius;\n"
            + "uniform vec4 uSectionPlane;\n"
            + "uniform bool uSectionEnabled;\n"
            + "uniform bool uUseTexture;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform bool uShadows;\n"
            + "uniform sampler2DShadow uShadow;\n"
            + "uniform mat4 uShadowMatrix;\n"
            + "out vec4 fragColor;\n"
            + "float shadowFactor() {\n"
            + "  vec4 c = uShadowMatrix * vec4(vPosition, 1.0);\n"
            + "  vec3 p = c.xyz / c.w * 0.5 + 0.5;\n"
            + "  if (p.x < 0.0 || p.x > 1.0 || p.y < 0.0 || p.y > 1.0) return 1.0;\n"
            + "  return mix(0.55, 1.0, texture(uShadow, vec3(p.xy, p.z - 0.002)));\n"
            + "}\n"
            + "void main() {\n"
            + "  if (uSectionEnabled && dot(vec4(vPosition, 1.0), uSectionPlane) < 0.0) discard;\n"
            + "  if (uClipRadius > 0.0 && distance(vPosition, uCameraPos) > uClipRadius) discard;\n"
            + "  vec3 n = uHasNormals ? normalize(vNormal) : normalize(cross(dFdx(vPosition), dFdy(vPosition)));\n"
            + "  if (dot(n, uCameraPos - vPosition) < 0.0) n = -n;\n"
            + "  vec4 base = uUseTexture ? texture(uTexture, vTexCoord) * vColor : vColor;\n"
            + "  float key = max(dot(n, -normalize(uLightDir)), 0.0) * (uShadows ? shadowFactor() : 1.0);\n"
            + "  float fill = max(dot(n, -normalize(uFillLightDir)), 0.0);\n"
            + "  float light = min(0.45 + 0.45 * key + 0.2 * fill, 1.1);\n"
            + "  fragColor = vec4(base.rgb * light, base.a);\n"
            + "}\n";
}
