/*
 * Static helpers that check GLB import input and derive sizes from it. copyWithLimit streams a
 * file to disk under a size cap and a free-space check, buildAccessorLayout turns an accessor with
 * its buffer view and buffer into an AccessorLayout after checking type, alignment and bounds, and
 * findSceneRoots checks the node hierarchy and picks the scene roots. Failed checks raise
 * GlbFormatException, mostly through require, which throws it unchecked, so methods without a
 * throws clause still raise it.
 */
package app.viewer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.jvm.functions.Function0;

public final class GlbParser {
    /**
     * Returns the tightly packed size count × components × componentBytes, multiplied in long so
     * overflow is caught before the cast; 1000 VEC3 floats give 1000 × 3 × 4 = 12000. Count must
     * be positive, components 1 to 16 and the width 1 to 4 bytes.
     */
    public static int computeSize(int count, int components, int componentBytes) {
        GlbParser.require("Некорректное количество данных GLB.", count > 0 && 1 <= components && components < 17 && 1 <= componentBytes && componentBytes < 5);
        long l = (long)count * (long)components * (long)componentBytes;
        GlbParser.require("Размер данных GLB превышает допустимый размер буфера.", l <= Integer.MAX_VALUE);
        return (int)l;
    }

    /**
     * Maps an accessor type string to its number of components; VEC4 and MAT2 both give 4, and any
     * other string, including a different case, throws.
     */
    public static int componentCount(String string) throws GlbFormatException {
        switch (string) {
            case "SCALAR": {
                return 1;
            }
            case "VEC2": {
                return 2;
            }
            case "VEC3": {
                return 3;
            }
            case "VEC4": 
            case "MAT2": {
                return 4;
            }
            case "MAT3": {
                return 9;
            }
            case "MAT4": {
                return 16;
            }
        }
        throw new GlbFormatException("Неизвестная форма данных GLB.");
    }

    /**
     * Copies the stream to output in 64 KiB reads until end of stream. Before each write it checks
     * the running total against the 512 MiB cap and asks callback for a fresh figure, so a failing
     * check stops before that chunk is written, while earlier chunks stay in output.
     */
    public static void copyWithLimit(InputStream stream, FileOutputStream output, Function0 callback) throws IOException {
        Integer nRead;
        long limit = 536870912L;
        byte[] buffer = new byte[65536];
        long copied = 0L;
        while ((nRead = Integer.valueOf(stream.read(buffer))) >= 0) {
            int count = nRead;
            if (count == 0) continue;
            copied += (long)count;
            boolean condition = copied <= limit;
            GlbParser.require("GLB превышает допустимый размер: " + limit / (long)1048576 + " МБ.", condition);
            // copied already includes this chunk while the callback's value has it subtracted;
            // after 10 MiB copied, that value minus the chunk must be at least 36 MiB.
            GlbParser.ensureFreeMemory(copied, ((Number)callback.invoke()).longValue() - (long)count);
            output.write(buffer, 0, count);
        }
    }

    /**
     * Looks up the buffer view and buffer by index, throwing when either index is out of range,
     * then checks that the view fits in the buffer data, that type and width are known, that
     * offsets and stride are aligned to the component width and that the last element ends inside
     * the view.
     */
    public static AccessorLayout buildAccessorLayout(GltfAccessor accessor, ArrayList bufferViews, ArrayList buffers) {
        try {
            int count = accessor.count;
            String type = accessor.type;
            int accessorOffset = accessor.byteOffset;
            GltfBufferView bufferView = (GltfBufferView)CollectionsKt.getOrNull(bufferViews, accessor.bufferViewIndex);
            if (bufferView == null) {
                throw new GlbFormatException("Не найден блок данных GLB.");
            }
            int viewLength = bufferView.byteLength;
            int viewOffset = bufferView.byteOffset;
            GltfBuffer gltfBuffer = (GltfBuffer)CollectionsKt.getOrNull(buffers, bufferView.bufferIndex);
            if (gltfBuffer == null) {
                throw new GlbFormatException("Не найден буфер GLB.");
            }
            Buffer data = gltfBuffer.data;
            // Offset and length are added in long so a huge pair cannot wrap around the limit
            // check.
            GlbParser.require("Блок GLB выходит за границы файла.", viewOffset >= 0 && viewLength >= 0 && (long)viewOffset + (long)viewLength <= (long)data.limit());
            int componentBytes;
            switch (accessor.componentType) {
                case 5120: 
                case 5121: {
                    componentBytes = 1;
                    break;
                }
                case 5122: 
                case 5123: {
                    componentBytes = 2;
                    break;
                }
                case 5124: 
                case 5125: 
                case 5126: {
                    componentBytes = 4;
                    break;
                }
                default: {
                    throw new GlbFormatException("Неизвестный тип данных GLB.");
                }
            }
            int components = GlbParser.componentCount(type);
            int packedBytes = GlbParser.computeSize(count, components, componentBytes);
            // Only matrix types are split into columns; scalars and vectors are one column holding
            // all components.
            int columns;
            switch (type) {
                case "MAT2": {
                    columns = 2;
                    break;
                }
                case "MAT3": {
                    columns = 3;
                    break;
                }
                case "MAT4": {
                    columns = 4;
                    break;
                }
                default: {
                    columns = 1;
                }
            }
            // MAT2 of 1-byte components: 4 / 2 × 1 = 2 bytes per column, padded to a columnStride
            // of 4, so elementBytes is 8; MAT3 of floats gives 12, 12 and 36.
            int columnBytes = components / columns * componentBytes;
            // Matrix columns are padded to 4-byte boundaries
            int columnStride = columns > 1 ? (columnBytes + 3) / 4 * 4 : columnBytes;
            int elementBytes = columns * columnStride;
            Integer byteStride = bufferView.byteStride;
            int stride = byteStride != null ? byteStride : elementBytes;
            // The accessor offset, its absolute position in the buffer and the stride must all be
            // multiples of the component width, and the stride may not be shorter than one
            // element.
            boolean condition = accessorOffset >= 0 && accessorOffset % componentBytes == 0 && ((long)viewOffset + (long)accessorOffset) % (long)componentBytes == 0L && stride >= elementBytes && stride % componentBytes == 0;
            GlbParser.require("Некорректное смещение или шаг данных GLB.", condition);
            // End, within the view, of the last column of the last element, computed in long; 10
            // VEC3 floats with stride 12 and offset 0 give 0 + 9 × 12 + 0 + 12 = 120, so the view
            // needs at least 120 bytes.
            long end = (columns - 1L) * columnStride + ((count - 1L) * stride + accessorOffset) + columnBytes;
            GlbParser.require("Количество данных GLB не соответствует размеру блока.", end <= (long)viewLength);
            return new AccessorLayout(viewOffset + accessorOffset, stride, columns, columnBytes, columnStride, packedBytes);
        } catch (GlbFormatException e) {
            // componentCount and the lookups throw the checked exception; it is rethrown unchanged
            // without a throws clause here.
            throw GlbParser.sneakyThrow(e);
        }
    }

    /**
     * Passes only when l is between 0 and 512 MiB inclusive and l2 covers twice l plus 16 MiB; l =
     * 100 MiB needs l2 of at least 216 MiB.
     */
    public static void ensureFreeMemory(long l, long l2) {
        boolean condition = 0L <= l && l < 536870913L && l2 >= l * (long)2 + (long)16777216;
        GlbParser.require("Недостаточно свободного места для импорта GLB. Освободите место на телефоне.", condition);
    }

    public static void require(String message, boolean condition) {
        if (!condition) {
            throw GlbParser.sneakyThrow(new GlbFormatException(message));
        }
    }

    /**
     * children holds, per node, the indices of that node's children. The method rejects
     * out-of-range references and nodes with more than one parent, takes parentless nodes as
     * roots, walks from them to reject cycles and depths over 256, then checks sceneRoots, or the
     * computed roots when it is null, and returns that list.
     */
    public static List findSceneRoots(ArrayList children, ArrayList sceneRoots) {
        int[] parentCounts = new int[children.size()];
        for (int node = 0; node < children.size(); ++node) {
            for (Number child : (List<Number>)children.get(node)) {
                int index = child.intValue();
                GlbParser.require("GLB содержит некорректную ссылку на узел.", index >= 0 && index < children.size());
                ++parentCounts[index];
                // A second reference to the same node, from the same parent or another one, fails
                // here at once.
                GlbParser.require("Узел GLB указан повторно или имеет несколько родителей.", parentCounts[index] == 1);
            }
        }
        IntRange indices = CollectionsKt.getIndices(children);
        ArrayList roots = new ArrayList();
        for (Object index : indices) {
            if (parentCounts[((Number)index).intValue()] != 0) continue;
            roots.add(index);
        }
        // Depth-first walk from every root, counting visited nodes to detect cycles
        ArrayDeque deque = new ArrayDeque();
        int visited = 0;
        for (Object root : roots) {
            deque.addLast(new Pair(((Number)root).intValue(), 1));
            while (!deque.isEmpty()) {
                Pair entry = (Pair)deque.removeLast();
                int node = ((Number)entry.getFirst()).intValue();
                int depth = ((Number)entry.getSecond()).intValue();
                GlbParser.require("Слишком глубокая иерархия узлов GLB.", depth <= 256);
                ++visited;
                for (Number child : (List<Number>)children.get(node)) {
                    deque.addLast(new Pair(child.intValue(), depth + 1));
                }
            }
        }
        // With at most one parent per node, a node on a cycle has no parentless ancestor and is
        // never reached; for nodes 0→1→0 there are no roots, so visited stays 0 against 2.
        GlbParser.require("GLB содержит цикл в иерархии узлов.", visited == children.size());
        if (sceneRoots == null) {
            sceneRoots = roots;
        }
        // Given roots must be distinct, in range and parentless; an empty list passes.
        boolean valid = CollectionsKt.distinct(sceneRoots).size() == sceneRoots.size();
        if (valid && !sceneRoots.isEmpty()) {
            for (Object root : sceneRoots) {
                int index = ((Number)root).intValue();
                if (index < 0 || index >= children.size() || parentCounts[index] != 0) {
                    valid = false;
                    break;
                }
            }
        }
        GlbParser.require("Некорректные корневые узлы сцены GLB.", valid);
        return sceneRoots;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
