/*
 * Holds one element chosen for alignment: its index, name, a point and its meshes. createTriangles
 * turns those meshes into a list of world-space triangles wrapped in ArTools. readIndex decodes
 * each index from whatever buffer width the mesh uses, and transformVertex turns it into a scaled,
 * offset position. Elements above 200000 triangles are refused, and the work stops with
 * InterruptedException when the running thread is interrupted.
 */
package app.ar3;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import app.ar2.ArTools;
import app.qr.Triangle;
import app.qr.Vector3;
import app.viewer.GlbMesh;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

public final class ElementAlignmentTarget {
    public final int index;

    public final String name;

    public final float[] point;

    /**
     * Raw list; every item is cast to GlbMesh where it is read.
     */
    public final ArrayList parts;

    public ElementAlignmentTarget(int i, String name, float[] point, ArrayList parts) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.index = i;
        this.name = name;
        this.point = point;
        this.parts = parts;
    }

    /**
     * Index buffers may hold 32-, 16- or 8-bit values, and the narrower ones are masked to read as
     * unsigned, so a stored short of -1 yields 65535. Any other buffer type, including null,
     * throws IllegalStateException.
     */
    public static final int readIndex(int index, GlbMesh element) {
        Object indexBuffer = element.indexBuffer;
        if (indexBuffer instanceof IntBuffer) {
            return ((IntBuffer)indexBuffer).get(index);
        }
        if (indexBuffer instanceof ShortBuffer) {
            return ((ShortBuffer)indexBuffer).get(index) & 0xFFFF;
        }
        if (!(indexBuffer instanceof ByteBuffer)) {
            throw new IllegalStateException("Недоступны грани элемента");
        }
        return ((ByteBuffer)indexBuffer).get(index) & 0xFF;
    }

    public static final Vector3 transformVertex(int index, GlbMesh element) {
        // Vertices are interleaved at vertexStride floats each, with x, y, z first; with stride 8,
        // index 2 starts at float 16. Each coordinate is scaled per axis, then shifted by the mesh
        // position.
        int offset = index * element.vertexStride;
        FloatBuffer vertexBuffer = element.vertexBuffer;
        float[] scale = element.scale;
        float[] position = element.position;
        return new Vector3(
            vertexBuffer.get(offset) * scale[0] + position[0],
            vertexBuffer.get(offset + 1) * scale[1] + position[1],
            vertexBuffer.get(offset + 2) * scale[2] + position[2]
        );
    }

    public final ArTools createTriangles() throws InterruptedException {
        ArrayList parts = this.parts;

        // The first pass only counts triangles (indexCount / 3 per mesh, remainder dropped), so an
        // oversized element is rejected before any triangle is built.
        int triangleCount = 0;
        int partCount = parts.size();
        int partIndex = 0;

        while (partIndex < partCount) {
            Object part = parts.get(partIndex);
            partIndex++;
            GlbMesh mesh = (GlbMesh)part;
            triangleCount += mesh.indexCount / 3;
        }

        if (triangleCount > 200000) {
            throw new IllegalArgumentException("Элемент слишком сложный для привязки. Выберите отдельную конструкцию");
        } else {
            ArrayList triangles = new ArrayList();
            int meshCount = parts.size();
            int meshIndex = 0;

            while (meshIndex < meshCount) {
                Object part = parts.get(meshIndex);
                meshIndex++;
                GlbMesh element = (GlbMesh)part;
                int last = element.indexCount - 2;
                // These are the starts of whole triangles. For example, indexCount 7 gives 0 until
                // 5 step 3, that is 0 and 3, so the trailing index 6 is skipped; fewer than 3
                // indices give an empty range.
                IntProgression range = RangesKt.step(RangesKt.until(0, last), 3);
                int start = range.getFirst();
                int stop = range.getLast();
                int step = range.getStep();
                // Skips the empty range, where getFirst lies past getLast and the loop below would
                // never reach its stop.
                if (step > 0 && start <= stop || step < 0 && stop <= start) {
                    while(true) {
                        // Check for cancellation every 1000 triangles
                        if (start % 3000 == 0 && Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }

                        triangles.add(
                            new Triangle(
                                transformVertex(readIndex(start, element), element),
                                transformVertex(readIndex(start + 1, element), element),
                                transformVertex(readIndex(start + 2, element), element)
                            )
                        );
                        // The check comes before stepping because getLast is the exact final
                        // start, so equality ends the loop without overshooting.
                        if (start == stop) {
                            break;
                        }
                        start += step;
                    }
                }
            }

            return new ArTools(triangles);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ElementAlignmentTarget) {
                ElementAlignmentTarget target = (ElementAlignmentTarget) other;
                if (index == target.index && Intrinsics.areEqual(name, target.name) && point.equals(target.point) && parts.equals(target.parts)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(index) * 31;
        hash = (hash + name.hashCode()) * 31;
        hash = (hash + Arrays.hashCode(point)) * 31;
        return parts.hashCode() + hash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ElementAlignmentTarget(index=");
        sb.append(index);
        sb.append(", name=");
        sb.append(name);
        sb.append(", point=");
        sb.append(Arrays.toString(point)).append(", parts=");
        return sb.append(parts).append(')').toString();
    }
}
