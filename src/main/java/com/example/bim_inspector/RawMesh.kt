/*
 * Describes one mesh: its vertex and index arrays, position, scale, colour, transparency flag and
 * layer, with an optional GlbTexture and ElementMetadata; RawGlbModel holds a list of these.
 */
package com.example.bim_inspector

import java.io.Serializable

data class RawMesh(
    val id: String,
    val name: String,
    val type: String,
    val vertices: FloatArray,
    val hasUV: Boolean,
    val hasNormals: Boolean = false,
    val vertexStride: Int = 3,
    val indices: IntArray,
    val maxIndex: Int,
    val position: FloatArray,
    val scale: FloatArray,
    val color: FloatArray,
    val hasTransparency: Boolean,
    val layerName: String,
    val baseColorTexture: GlbTexture? = null,
    val metadata: ElementMetadata? = null
) : Serializable {
    // Meshes are identified by their id alone.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as RawMesh
        // With only id counted, a HashSet keeps one mesh per id; hashCode uses the same field so
        // both agree.
        return id == other.id
    }
    override fun hashCode(): Int {
        return id.hashCode()
    }
    override fun toString(): String {
        // Prints every vertex, index and transform value, so large meshes yield very long strings.
        return "RawMesh(id=$id, name=$name, type=$type, vertices=${vertices.contentToString()}, hasUV=$hasUV, hasNormals=$hasNormals, vertexStride=$vertexStride, indices=${indices.contentToString()}, maxIndex=$maxIndex, position=${position.contentToString()}, scale=${scale.contentToString()}, color=${color.contentToString()}, hasTransparency=$hasTransparency, layerName=$layerName, baseColorTexture=$baseColorTexture, metadata=$metadata)"
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
