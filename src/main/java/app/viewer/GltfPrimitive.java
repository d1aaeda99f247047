/*
 * Holds one glTF mesh primitive: an attributes map, an optional indices value, a material value
 * and a mode. equals, hashCode and toString work over these four fields as a value type.
 */
package app.viewer;

import java.util.LinkedHashMap;
import kotlin.jvm.internal.Intrinsics;

public final class GltfPrimitive {
    public final LinkedHashMap attributes;
    public final Integer indices;
    public final Integer material;
    public final Integer mode;

    public GltfPrimitive(LinkedHashMap attributes, Integer indices, Integer material, Integer mode) {
        this.attributes = attributes;
        this.indices = indices;
        this.material = material;
        this.mode = mode;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof GltfPrimitive) {
                GltfPrimitive primitive = (GltfPrimitive)other;
                // Only indices goes through a null-tolerant check. attributes, material and mode
                // are dereferenced on this object, so each must be non-null when this primitive is
                // compared.
                if (this.attributes.equals(primitive.attributes) && Intrinsics.areEqual(this.indices, primitive.indices) && this.material.equals(primitive.material) && this.mode.equals(primitive.mode)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public final int hashCode() {
        int result = this.attributes.hashCode() * 31;
        Integer indices = this.indices;
        result = (result + (indices == null ? 0 : indices.hashCode())) * 31;
        // The operands are added in the reverse order from the earlier lines. The sum is the same,
        // so the hash still follows the declared field order.
        result = (this.material.hashCode() + result) * 31;
        return this.mode.hashCode() + result;
    }

    public final String toString() {
        return "GltfPrimitive(attributes=" + this.attributes + ", indices=" + this.indices + ", material=" + this.material + ", mode=" + this.mode + ")";
    }
}
