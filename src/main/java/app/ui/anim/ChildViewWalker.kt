package app.ui.anim

import android.view.ViewGroup
import app.ar3.Face
import app.ar3.MeshGeometry

/** Yields every descendant of the group depth-first, each child before its own children. */
class ChildViewWalker(private val group: ViewGroup) : Iterable<Any> {
    override fun iterator(): Iterator<Any> {
        return sequence {
            // The child count is read once when the loop starts, so adding or removing children
            // during the walk can skip or misread entries.
            for (i in 0 until group.childCount) {
                val v = group.getChildAt(i)
                yield(v)
                if (v is ViewGroup) {
                    yieldAll(ChildViewWalker(v))
                }
            }
        }.iterator()
    }
}

/** Yields one [Face] per face index of every mesh, in list order. */
class MeshFaceWalker(private val meshes: List<MeshGeometry>) : Iterable<Any> {
    override fun iterator(): Iterator<Any> {
        return sequence {
            for (mesh in meshes) {
                for (i in 0 until mesh.triangleIndices.size) {
                    // Each face gets its own new buffer, which fillTriangleVertices fills for face i.
                    val vertices = FloatArray(9)
                    mesh.fillTriangleVertices(vertices, i)
                    yield(Face(vertices, FloatArray(6), -1, -1, null, mesh.index))
                }
            }
        }.iterator()
    }
}
