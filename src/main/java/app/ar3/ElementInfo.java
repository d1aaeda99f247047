package app.ar3;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Value record for one model element. Equality covers every field, so the same id with a different
 * index or triangle count is a different element.
 */
public final class ElementInfo {
    public final int index;
    public final String name;
    public final String layer;
    public final String type;
    public final String id;
    public final String material;
    public final int triangleCount;
    public final LinkedHashMap properties;
    public final float[] dimensions;

    public ElementInfo(int index, String name, String layer, String type, String id, String material, int triangleCount, LinkedHashMap properties, float[] dimensions) {
        // The five strings must be non-null; properties and dimensions are not checked here.
        e6.j.e(name, "name");
        e6.j.e(layer, "layer");
        e6.j.e(type, "type");
        e6.j.e(id, "id");
        e6.j.e(material, "material");
        this.index = index;
        this.name = name;
        this.layer = layer;
        this.type = type;
        this.id = id;
        this.material = material;
        this.triangleCount = triangleCount;
        this.properties = properties;
        this.dimensions = dimensions;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ElementInfo)) return false;

        ElementInfo elementInfo = (ElementInfo) obj;
        if (this.index != elementInfo.index) return false;
        if (!e6.j.a(this.name, elementInfo.name)) return false;
        if (!e6.j.a(this.layer, elementInfo.layer)) return false;
        if (!e6.j.a(this.type, elementInfo.type)) return false;
        if (!e6.j.a(this.id, elementInfo.id)) return false;
        if (!e6.j.a(this.material, elementInfo.material)) return false;
        if (this.triangleCount != elementInfo.triangleCount) return false;
        // Map equality compares entries, so two property maps with the same entries in a different
        // insertion order are equal.
        if (!this.properties.equals(elementInfo.properties)) return false;
        if (!e6.j.a(this.dimensions, elementInfo.dimensions)) return false;

        return true;
    }

    public final int hashCode() {
        int hashCode = (this.properties.hashCode() + a0.a_2.h(this.triangleCount, a0.a_2.k(this.material, a0.a_2.k(this.id, a0.a_2.k(this.type, a0.a_2.k(this.layer, a0.a_2.k(this.name, Integer.hashCode(this.index) * 31, 31), 31), 31), 31), 31), 31)) * 31;
        float[] dims = this.dimensions;
        // Null dimensions hash as 0; otherwise the hash is taken over the array contents.
        return hashCode + (dims == null ? 0 : Arrays.hashCode(dims));
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ElementInfo(index=");
        sb.append(this.index);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", layer=");
        sb.append(this.layer);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", id=");
        sb.append(this.id);
        sb.append(", material=");
        sb.append(this.material);
        sb.append(", triangles=");
        sb.append(this.triangleCount);
        sb.append(", properties=");
        sb.append(this.properties);
        sb.append(", dimensions=");
        // Prints the array contents, or "null" when there are no dimensions.
        sb.append(Arrays.toString(this.dimensions));
        sb.append(")");
        return sb.toString();
    }
}
