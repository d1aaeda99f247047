package com.example.bim_inspector.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Writes a small glTF 2.0 binary (boxes of one shared mesh) where the app keeps the current model. */
public final class TestModels {
    private TestModels() {}

    /** {@code count} unit boxes of edge {@code edge} m, one node each, placed 2 edges apart along X. */
    public static File writeBoxes(Context context, int count, float edge) throws IOException {
        return writeBoxes(context, count, edge, 12);
    }

    /** As above; each box lists {@code triangles} triangles (its 12 faces repeated as needed). */
    public static File writeBoxes(Context context, int count, float edge, int triangles) throws IOException {
        float[] corners = new float[24];
        for (int i = 0; i < 8; i++) {
            corners[i * 3] = (i & 1) * edge;
            corners[i * 3 + 1] = ((i >> 1) & 1) * edge;
            corners[i * 3 + 2] = ((i >> 2) & 1) * edge;
        }
        short[] faces = {0,2,1, 1,2,3, 4,5,6, 5,7,6, 0,1,4, 1,5,4, 2,6,3, 3,6,7, 0,4,2, 2,4,6, 1,3,5, 3,7,5};
        short[] idx = new short[triangles * 3];
        for (int i = 0; i < idx.length; i++) idx[i] = faces[i % faces.length];
        int idxBytes = (idx.length * 2 + 3) & ~3;
        int binLength = 96 + idxBytes;
        ByteBuffer bin = ByteBuffer.allocate(binLength).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : corners) bin.putFloat(f);
        for (short s : idx) bin.putShort(s);
        StringBuilder nodes = new StringBuilder();
        StringBuilder roots = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) { nodes.append(','); roots.append(','); }
            nodes.append("{\"name\":\"Box").append(i).append("\",\"mesh\":0,\"translation\":[")
                    .append(i * 2 * edge).append(",0,0]}");
            roots.append(i);
        }
        String json = "{\"asset\":{\"version\":\"2.0\"},\"scene\":0,\"scenes\":[{\"nodes\":[" + roots + "]}],"
                + "\"nodes\":[" + nodes + "],"
                + "\"meshes\":[{\"name\":\"Box\",\"primitives\":[{\"attributes\":{\"POSITION\":0},\"indices\":1}]}],"
                + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":8,\"type\":\"VEC3\","
                + "\"min\":[0,0,0],\"max\":[" + edge + "," + edge + "," + edge + "]},"
                + "{\"bufferView\":1,\"componentType\":5123,\"count\":" + idx.length + ",\"type\":\"SCALAR\"}],"
                + "\"bufferViews\":[{\"buffer\":0,\"byteOffset\":0,\"byteLength\":96,\"target\":34962},"
                + "{\"buffer\":0,\"byteOffset\":96,\"byteLength\":" + idx.length * 2 + ",\"target\":34963}],"
                + "\"buffers\":[{\"byteLength\":" + binLength + "}]}";
        byte[] js = json.getBytes(StandardCharsets.UTF_8);
        int jsLen = (js.length + 3) & ~3;
        ByteBuffer glb = ByteBuffer.allocate(12 + 8 + jsLen + 8 + binLength).order(ByteOrder.LITTLE_ENDIAN);
        glb.putInt(0x46546C67).putInt(2).putInt(glb.capacity());
        glb.putInt(jsLen).putInt(0x4E4F534A).put(js);
        for (int i = js.length; i < jsLen; i++) glb.put((byte) ' ');
        glb.putInt(binLength).putInt(0x004E4942).put(bin.array());
        File file = new File(context.getFilesDir(), "bim_models/current_model.glb");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(glb.array());
        }
        return file;
    }
}
