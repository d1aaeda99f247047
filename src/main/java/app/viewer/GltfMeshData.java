/*
 * Holds one glTF mesh: its name, its list of primitives and an optional extras JSON object.
 * equals, hashCode and toString work over those three fields as a value type.
 */
package app.viewer;

import java.util.ArrayList;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class GltfMeshData {
    public final String name;
    public final ArrayList primitives;
    public final JSONObject extras;

    public GltfMeshData(String name, ArrayList primitives, JSONObject extras) {
        this.name = name;
        this.primitives = primitives;
        this.extras = extras;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof GltfMeshData) {
                GltfMeshData mesh = (GltfMeshData)other;
                // name and primitives are dereferenced directly, so both must be non-null. extras
                // may be null, and two null extras compare equal.
                if (this.name.equals(mesh.name) && this.primitives.equals(mesh.primitives) && Intrinsics.areEqual(this.extras, mesh.extras)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public final int hashCode() {
        int result = this.name.hashCode() * 31;
        result = (result + this.primitives.hashCode()) * 31;
        JSONObject extras = this.extras;
        // A null extras contributes 0, so a mesh without extras hashes to 31 * (31 * nameHash +
        // primitivesHash).
        return result + (extras == null ? 0 : extras.hashCode());
    }

    public final String toString() {
        return "GltfMeshData(name=" + this.name + ", primitives=" + this.primitives + ", extras=" + this.extras + ")";
    }
}
