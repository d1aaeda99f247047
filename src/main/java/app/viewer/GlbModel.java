/*
 * Holds a GLB model's version, name, source id and mesh list as an immutable value, with a masked
 * copy helper and equality over all four fields. toBoundingBox scans each mesh's vertex buffer for
 * the axis-aligned extent of its finite vertices. toSceneModel maps each mesh to a SceneElement
 * inside a BIModel, turning the RGBA color array into a hex color string plus a separate alpha.
 */
package app.viewer;

import androidx.annotation.NonNull;

import com.example.bim_inspector.ui.BoundingBox;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

/**
 * Полная GLB‑модель.
 */
public final class GlbModel {
    public final @NonNull String name;
    public final @NonNull List<GlbMesh> elements;
    public final @NonNull String version;
    public final @NonNull String sourceId;

    public GlbModel(@NonNull String version, @NonNull String name,
                    @NonNull String sourceId, @NonNull List<GlbMesh> elements) {
        this.version = version;
        this.name = name;
        this.elements = elements;
        this.sourceId = sourceId;
    }

    /** Модель с пустым sourceId. */
    public GlbModel(@NonNull String version, @NonNull String name,
                    @NonNull ArrayList<GlbMesh> elements) {
        // Delegates to the main constructor with an empty source id.
        this(version, name, "", elements);
    }

    /** Копия модели; биты 4 и 8 в mask оставляют прежние elements и sourceId. */
    public static GlbModel copy(GlbModel model, ArrayList<GlbMesh> elements, String sourceId, int mask) {
        // Version and name always come from model; only elements and sourceId follow the mask. For
        // mask 12 both bits are set, so the elements and sourceId arguments are ignored and the
        // copy equals model.
        List<GlbMesh> newElements = elements;
        if ((mask & 4) != 0) {
            newElements = model.elements;
        }
        if ((mask & 8) != 0) {
            sourceId = model.sourceId;
        }
        return new GlbModel(model.version, model.name, sourceId, newElements);
    }

    /** Вспомогательный метод для получения BoundingBox. */
    public @NonNull BoundingBox toBoundingBox() {
        // Starting from opposite extremes lets any finite vertex replace them. If no mesh has a
        // finite vertex, the box keeps min MAX_VALUE and max -MAX_VALUE, so each min exceeds its
        // max.
        var minX = Float.MAX_VALUE;
        var maxX = -Float.MAX_VALUE;
        var minY = Float.MAX_VALUE;
        var maxY = -Float.MAX_VALUE;
        var minZ = Float.MAX_VALUE;
        var maxZ = -Float.MAX_VALUE;
        for (GlbMesh mesh : elements) {
            var buffer = mesh.vertexBuffer;
            buffer.position(0);
            // A stride of zero or less falls back to 3, tightly packed xyz.
            var vertexStride = mesh.vertexStride > 0 ? mesh.vertexStride : 3;
            /* Вершины с бесконечными или NaN координатами пропускаются. */
            var vertexIndex = 0;
            // Stopping below capacity minus 2 keeps index + 2 in range. With capacity 9 and stride
            // 3 the limit is 7, so vertices at 0, 3 and 6 are read. Reads use absolute indices,
            // independent of the buffer position.
            for (var limit = buffer.capacity() - 2; vertexIndex < limit; vertexIndex += vertexStride) {
                var x = buffer.get(vertexIndex);
                var y = buffer.get(vertexIndex + 1);
                var z = buffer.get(vertexIndex + 2);
                // Math.abs of NaN compares false and an infinity exceeds MAX_VALUE, so either case
                // skips the whole vertex.
                if (!(Math.abs(x) <= Float.MAX_VALUE && Math.abs(y) <= Float.MAX_VALUE
                        && Math.abs(z) <= Float.MAX_VALUE)) continue;

                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
            }
            // Leaves the position at 0, as it was set before the scan.
            buffer.position(0);
        }
        return new BoundingBox(minX, maxX, minY, maxY, minZ, maxZ);
    }

    /** Конвертирует GlbModel в BIModel. */
    public @NonNull BIModel toSceneModel() {
        // The output list is presized to the mesh count.
        var elements = new ArrayList<SceneElement>(CollectionsKt.collectionSizeOrDefault(this.elements, 10));
        for (GlbMesh mesh : this.elements) {
            // Each element gets its own array, so no two elements share a mutable world array.
            var world = new float[]{0f, 0f, 0f, 1f};
            // Each color channel is scaled by 255, truncated and clamped before hex formatting.
            // For example, 0.5 gives 127 ("7F"), 1.2 gives 306, clamped to 255 ("FF"), and a
            // negative value gives 0. color[3] is passed on unscaled as alpha, and meshType fills
            // two arguments.
            elements.add(new SceneElement(
                    mesh.meshId,
                    "",
                    mesh.meshType,
                    mesh.meshName,
                    "",
                    mesh.position,
                    world,
                    mesh.scale,
                    String.format("#%02X%02X%02X",
                            RangesKt.coerceIn((int) (mesh.color[0] * 255), 0, 255),
                            RangesKt.coerceIn((int) (mesh.color[1] * 255), 0, 255),
                            RangesKt.coerceIn((int) (mesh.color[2] * 255), 0, 255)),
                    mesh.meshType,
                    mesh.color[3],
                    MapsKt.emptyMap()));
        }
        return new BIModel(this.version, this.name, "Converted from GLB", elements);
    }

    @Override
    public final boolean equals(Object o) {
        // Elements are compared by List equality, which in turn relies on each GlbMesh's equals.
        if (this == o) {
            return true;
        }
        if (!(o instanceof GlbModel)) {
            return false;
        }
        GlbModel other = (GlbModel) o;
        if (!Intrinsics.areEqual(version, other.version)) {
            return false;
        }
        if (!Intrinsics.areEqual(name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(elements, other.elements)) {
            return false;
        }
        if (!Intrinsics.areEqual(sourceId, other.sourceId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines fields in the equals order as ((version*31 + name)*31 + elements)*31 +
        // sourceId, so equal models hash alike.
        int result = version.hashCode() * 31;
        result = (name.hashCode() + result) * 31;
        result = (elements.hashCode() + result) * 31;
        return sourceId.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "GlbModel(version=" + version + ", name=" + name + ", elements=" + elements
                + ", sourceId=" + sourceId + ")";
    }
}
