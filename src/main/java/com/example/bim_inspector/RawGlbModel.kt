/*
 * Groups a model's meshes under a version and name, as the Serializable root object.
 */
package com.example.bim_inspector

import java.io.Serializable

data class RawGlbModel(
    val version: String,
    val name: String,
    val elements: List<RawMesh>
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RawGlbModel) return false
        if (version != other.version) return false
        if (name != other.name) return false
        // List equality checks order and calls RawMesh.equals, which compares ids only, so models
        // whose meshes match in id and order are equal even if the geometry differs.
        if (elements != other.elements) return false
        return true
    }
    override fun hashCode(): Int {
        var result = version.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + elements.hashCode()
        return result
    }
    override fun toString(): String {
        return "RawGlbModel(version=$version, name=$name, elements=$elements)"
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
