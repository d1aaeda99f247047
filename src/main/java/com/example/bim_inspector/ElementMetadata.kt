/*
 * Holds descriptive data for one model element: its id plus an optional type, material and string
 * property map; RawMesh carries it as optional metadata, and it is Serializable so it travels with
 * the mesh.
 */
package com.example.bim_inspector

import java.io.Serializable

data class ElementMetadata(
    val elementId: String,
    val ifcType: String = "",
    val material: String = "",
    val properties: Map<String, String> = emptyMap()
) : Serializable {
    override fun toString(): String {
        return "ElementMetadata(elementId=$elementId, ifcType=$ifcType, material=$material, properties=$properties)"
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ElementMetadata) return false
        // Unlike RawMesh, all four fields count here, so equal ids with different properties are
        // unequal.
        if (elementId != other.elementId) return false
        if (ifcType != other.ifcType) return false
        if (material != other.material) return false
        if (properties != other.properties) return false
        return true
    }
    override fun hashCode(): Int {
        var result = elementId.hashCode()
        result = 31 * result + ifcType.hashCode()
        result = 31 * result + material.hashCode()
        result = 31 * result + properties.hashCode()
        return result
    }

    companion object {
            private const val serialVersionUID = 1L }
}
