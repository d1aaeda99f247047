/*
 * Immutable value record for one model element: its index, name, layer, type, id, material,
 * triangle count, property map and optional dimension array. equals, hashCode and toString cover
 * all nine fields, in declaration order.
 */
package app.ar3;

import java.util.Arrays;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;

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

    /**
     * The five strings are checked for null and throw at once; properties is not checked, yet
     * equals and hashCode call methods on it, so it must be set, while dimensions may be null.
     */
    public ElementInfo(int index, String name, String layer, String type, String id, String material, int triangleCount, LinkedHashMap properties, float[] dimensions) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(layer, "layer");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(material, "material");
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
        if (!Intrinsics.areEqual(this.name, elementInfo.name)) return false;
        if (!Intrinsics.areEqual(this.layer, elementInfo.layer)) return false;
        if (!Intrinsics.areEqual(this.type, elementInfo.type)) return false;
        if (!Intrinsics.areEqual(this.id, elementInfo.id)) return false;
        if (!Intrinsics.areEqual(this.material, elementInfo.material)) return false;
        if (this.triangleCount != elementInfo.triangleCount) return false;
        // properties is compared with its own equals, so two maps with the same entries match even
        // when they are different instances.
        if (!this.properties.equals(elementInfo.properties)) return false;
        if (!Intrinsics.areEqual(this.dimensions, elementInfo.dimensions)) return false;

        return true;
    }

    public final int hashCode() {
        // Folds the fields in declaration order with the usual factor 31: each step multiplies the
        // running value by 31 and adds the next field's hash, ending with properties and then the
        // dimensions hash.
        int hashCode = (this.properties.hashCode() + ((((((Integer.hashCode(this.index) * 31 + this.name.hashCode()) * 31 + this.layer.hashCode()) * 31 + this.type.hashCode()) * 31 + this.id.hashCode()) * 31 + this.material.hashCode()) * 31 + Integer.hashCode(this.triangleCount)) * 31) * 31;
        float[] dims = this.dimensions;
        // A null dimensions array adds 0, and a non-null one adds Arrays.hashCode of its contents.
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
        // The label here is triangles, not the field name triangleCount.
        sb.append(", triangles=");
        sb.append(this.triangleCount);
        sb.append(", properties=");
        sb.append(this.properties);
        sb.append(", dimensions=");
        // Arrays.toString prints the values, or null for a missing array.
        sb.append(Arrays.toString(this.dimensions));
        sb.append(")");
        return sb.toString();
    }
}
