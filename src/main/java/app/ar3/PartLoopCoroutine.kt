/*
 * Lazily yields each triangle of each face in the group, one per step, as the caller iterates the
 * sequence.
 */
package app.ar3

/**
 * Последовательно выдаёт треугольники всех граней группы [partId].
 */
fun MeshIndex.emitParts(partId: Int): Sequence<Face> = sequence {
    // getValue throws NoSuchElementException when partId has no entry in facesByGroup.
    for (faceIndex in facesByGroup.getValue(partId)) {
        val count = (faces[faceIndex] as MeshGeometry).triangleIndices.size
        for (i in 0 until count) {
            yield((faces[faceIndex] as MeshGeometry).getTriangle(i))
        }
    }
}
