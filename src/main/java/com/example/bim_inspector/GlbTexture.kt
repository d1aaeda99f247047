/*
 * Holds one texture's raw bytes and wrap modes; RawMesh attaches it as baseColorTexture and
 * serializes it with the mesh.
 */
package com.example.bim_inspector

import java.io.Serializable

// Wrap modes default to 10497 (GL_REPEAT).
data class GlbTexture(
    val bytes: ByteArray,
    val wrapS: Int = 10497,
    val wrapT: Int = 10497,

    ) : Serializable {
    override fun toString(): String {
        // Prints every byte, so long textures give long strings.
        return "GlbTexture(bytes=${bytes.contentToString()}, wrapS=$wrapS, wrapT=$wrapT)"
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlbTexture) return false
        // The byte arrays are compared by reference.
        if (bytes != other.bytes) return false
        if (wrapS != other.wrapS) return false
        if (wrapT != other.wrapT) return false
        return true
    }
    override fun hashCode(): Int {
        // Hashing uses the array contents while equals checks the reference, so equal objects
        // still share a hash.
        var result = bytes.contentHashCode()
        result = 31 * result + wrapS.hashCode()
        result = 31 * result + wrapT.hashCode()
        return result
    }

    companion object { private const val serialVersionUID = 1L }
}
