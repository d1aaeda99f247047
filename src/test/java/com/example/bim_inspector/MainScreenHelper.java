package com.example.bim_inspector;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Shared steps of the main-screen tests: a tiny GLB, starting the screen, waiting for a load. */
final class MainScreenHelper {
    private MainScreenHelper() {}

    /**
     * A glTF 2.0 binary with one mesh: a tetrahedron (4 vertices, 4 triangles, 12 indices) that
     * holds the centre of its bounding box, scaled by {@code size} so that different sizes give
     * different files.
     */
    static File writeGlb(File file, float size) throws IOException {
        return writeGlb(file, size, 1);
    }

    /** As above with {@code copies} nodes of the same mesh (elements of one type), stacked upwards. */
    static File writeGlb(File file, float size, int copies) throws IOException {
        float[] pos = {0, 0, 0, size, 0, 0, size / 2, 0, size, size / 2, size, size / 3};
        short[] idx = {0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3};
        ByteBuffer bin = ByteBuffer.allocate(pos.length * 4 + idx.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : pos) bin.putFloat(f);
        for (short s : idx) bin.putShort(s);
        StringBuilder nodes = new StringBuilder("{\"name\":\"Tetra\",\"mesh\":0}");
        StringBuilder roots = new StringBuilder("0");
        for (int i = 1; i < copies; i++) {
            nodes.append(",{\"name\":\"Tetra ").append(i + 1).append("\",\"mesh\":0,\"translation\":[0,").append(size * i).append(",0]}");
            roots.append(',').append(i);
        }
        String json = "{\"asset\":{\"version\":\"2.0\"},\"scene\":0,\"scenes\":[{\"nodes\":[" + roots + "]}],"
                + "\"nodes\":[" + nodes + "],"
                + "\"meshes\":[{\"name\":\"Tetra\",\"primitives\":[{\"attributes\":{\"POSITION\":0},\"indices\":1}]}],"
                + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":4,\"type\":\"VEC3\","
                + "\"min\":[0,0,0],\"max\":[" + size + "," + size + "," + size + "]},"
                + "{\"bufferView\":1,\"componentType\":5123,\"count\":12,\"type\":\"SCALAR\"}],"
                + "\"bufferViews\":[{\"buffer\":0,\"byteOffset\":0,\"byteLength\":48},"
                + "{\"buffer\":0,\"byteOffset\":48,\"byteLength\":24}],"
                + "\"buffers\":[{\"byteLength\":72}]}";
        byte[] js = json.getBytes(StandardCharsets.UTF_8);
        int jsLen = (js.length + 3) / 4 * 4;
        ByteBuffer out = ByteBuffer.allocate(12 + 8 + jsLen + 8 + 72).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity());
        out.putInt(jsLen).putInt(0x4E4F534A).put(js);
        for (int i = js.length; i < jsLen; i++) out.put((byte) ' ');
        out.putInt(72).putInt(0x004E4942).put(bin.array());
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(out.array());
        }
        return file;
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the load threads have posted their result (at most 20 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Clicks "open GLB" and answers the OpenDocument picker with {@code file}. */
    static Intent pickFile(MainActivity activity, File file) {
        activity.findViewById(R.id.btn_load_model).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return picker;
    }

    static boolean glbLoaded(MainActivity activity) {
        return activity.getSharedPreferences("app_prefs", 0).getBoolean("is_glb_model", false);
    }
}
