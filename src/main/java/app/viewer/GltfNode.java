/*
 * Holds one glTF scene node: a name, an optional mesh index, translation, rotation and scale
 * arrays, a matrix array, a list of children and an extras JSON object. equals, hashCode and
 * toString walk the eight fields in declared order. hashCode accepts null for every field except
 * name.
 */
package app.viewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class GltfNode {
    public final String name;
    public final Integer mesh;
    public final float[] translation;
    public final float[] rotation;
    public final float[] scale;
    public final float[] matrix;
    public final List children;
    public final JSONObject extras;

    /**
     * children is taken as an ArrayList but stored as a List. The list and the arrays are kept by
     * reference, so later changes made by the caller show through this node.
     */
    public GltfNode(String name, Integer mesh, float[] translation, float[] rotation, float[] scale, float[] matrix, ArrayList children, JSONObject extras) {
        this.name = name;
        this.mesh = mesh;
        this.translation = translation;
        this.rotation = rotation;
        this.scale = scale;
        this.matrix = matrix;
        this.children = children;
        this.extras = extras;
    }

    /**
     * Returns the stored list itself rather than a copy, so any caller that modifies it changes
     * this node.
     */
    public final List getChildren() {
        return this.children;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof GltfNode)) {
            return false;
        } else {
            GltfNode node = (GltfNode)other;
            // Every comparison uses Intrinsics.areEqual, which accepts null on either side. The
            // first differing field ends the check.
            if (!Intrinsics.areEqual(this.name, node.name)) {
                return false;
            } else if (!Intrinsics.areEqual(this.mesh, node.mesh)) {
                return false;
            } else if (!Intrinsics.areEqual(this.translation, node.translation)) {
                return false;
            } else if (!Intrinsics.areEqual(this.rotation, node.rotation)) {
                return false;
            } else if (!Intrinsics.areEqual(this.scale, node.scale)) {
                return false;
            } else if (!Intrinsics.areEqual(this.matrix, node.matrix)) {
                return false;
            } else if (!Intrinsics.areEqual(this.children, node.children)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.extras, node.extras);
            }
        }
    }

    public final int hashCode() {
        // name is the only field hashed without a null check, so it must be non-null here. Every
        // other field contributes 0 when null.
        int result = this.name.hashCode() * 31;
        Integer mesh = this.mesh;
        result = (result + (mesh == null ? 0 : mesh.hashCode())) * 31;
        // One local is reused for the four float arrays. Each array adds 0 when null, and the
        // running value is then multiplied by 31 before the next field is added.
        float[] values = this.translation;
        result = (result + (values == null ? 0 : Arrays.hashCode(values))) * 31;
        values = this.rotation;
        result = (result + (values == null ? 0 : Arrays.hashCode(values))) * 31;
        values = this.scale;
        result = (result + (values == null ? 0 : Arrays.hashCode(values))) * 31;
        values = this.matrix;
        result = (result + (values == null ? 0 : Arrays.hashCode(values))) * 31;
        List children = this.children;
        result = (result + (children == null ? 0 : children.hashCode())) * 31;
        JSONObject extras = this.extras;
        return result + (extras == null ? 0 : extras.hashCode());
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder("GltfNode(name=");
        builder.append(this.name);
        builder.append(", mesh=");
        builder.append(this.mesh);
        builder.append(", translation=");
        // Each float array is followed by the label of the next field.
        builder.append(Arrays.toString(this.translation)).append(", rotation=");
        builder.append(Arrays.toString(this.rotation)).append(", scale=");
        builder.append(Arrays.toString(this.scale)).append(", matrix=");
        builder.append(Arrays.toString(this.matrix)).append(", children=");
        builder.append(this.children);
        builder.append(", extras=");
        builder.append(this.extras);
        builder.append(')');
        return builder.toString();
    }
}
