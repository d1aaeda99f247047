package app.ifc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import app.viewer.SceneElement;
import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J24-J29, J108: IFC → GLB through the converter stand-in on loopback HTTPS. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends; Conscrypt breaks the JDK server's curve set-up
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sheets' windows count as visible, as on a device
public class IfcConversionTest {

    /** A wall (4 x 0.2 x 3 m box) and a slab (4 x 4 x 0.2 m box), IFC4, faceted breps, placed. */
    static final String IFC = TestServers.IFC;

    static LoopbackServer server;
    MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServers.start();
    }

    @Before
    public void startActivity() {
        server.results.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedIfcIsConvertedAndLoaded() throws Exception {
        File ifc = writeFile("wall_slab.ifc", IFC.getBytes(StandardCharsets.US_ASCII));
        openIfcFromButton(ifc);
        // J25 options sheet: "Подготовить модель" starts J26.
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(TestServers.texts(options.getWindow().getDecorView()).contains("IFC → GLB"));
        TestServers.clickText(options, "Подготовить модель");
        SharedPreferences prefs = activity.getSharedPreferences("app_prefs", 0);
        TestServers.waitFor(() -> prefs.getLong("current_model_triangles", 0) > 0);
        // Two boxes of six quads: 24 triangles.
        assertEquals(24, prefs.getLong("current_model_triangles", 0));
        assertTrue(prefs.getBoolean("is_glb_model", false));
        // Shown with its two elements, named by the products' GlobalIds and typed from web-ifc's output.
        assertTrue(activity.tvModelInfo.getText().toString().startsWith("2 элемента · 24 полигона"));
        StringBuilder shown = new StringBuilder();
        for (Object o : app.ar.BimModelStore.loadCurrentModel(activity.modelLoader).elements) {
            SceneElement e = (SceneElement) o;
            shown.append(e.id).append(' ').append(e.type).append(';');
        }
        assertEquals("1kTvXnbbzCWw8lcMd1dR4o_prim_0 slab;2O2Fr$t4X7Zf8NOew3FLOH_prim_0 wall;", shown.toString());
        assertTrue(new File(activity.getFilesDir(), "bim_models/current_model.glb").length() > 100);
        assertTrue("the server copy was confirmed and deleted", server.results.isEmpty());
        // The converted GLB was handed over and deleted with its acknowledged record.
        File[] left = new File(activity.getFilesDir(), "ifc_conversion").listFiles();
        assertTrue(left == null || left.length == 0);
        assertTrue(store().loadPendingResults().isEmpty());
    }

    @Test
    public void pendingResultIsResumedFromTheServer() throws Exception {
        byte[] glb = TestServers.convertedGlb();
        String id = "0123456789abcdef0123456789abcdef";
        server.results.put(id, glb);
        store().savePendingResult(new PendingConversion(id, "wall_slab.glb", now() + 3600, false, 0L, null, false));
        activity.findViewById(R.id.btn_load_model).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestServers.clickText(ShadowDialog.getLatestDialog(), "Проверить обработанный GLB");
        SharedPreferences prefs = activity.getSharedPreferences("app_prefs", 0);
        TestServers.waitFor(() -> prefs.getLong("current_model_triangles", 0) > 0);
        assertEquals(24, prefs.getLong("current_model_triangles", 0));
        assertTrue(server.confirmed.containsKey(id));
    }

    @Test
    public void cancelStopsARunningConversion() throws Exception {
        server.hold = new CountDownLatch(1);
        try {
            File ifc = writeFile("wall_slab.ifc", IFC.getBytes(StandardCharsets.US_ASCII));
            openIfcFromButton(ifc);
            TestServers.clickText(ShadowDialog.getLatestDialog(), "Подготовить модель");
            Dialog progress = ShadowDialog.getLatestDialog();
            TestServers.waitFor(() -> TestServers.texts(progress.getWindow().getDecorView()).contains("Конвертация на сервере"));
            TestServers.clickText(progress, "Отменить конвертацию");
            File work = new File(activity.getCacheDir(), "ifc_conversion");
            TestServers.waitFor(() -> work.list() == null || work.list().length == 0);
            assertFalse(activity.sessionHelper.isRunning());
            assertFalse(progress.isShowing());
            assertTrue(ShadowDialog.getLatestDialog() == progress);
            assertEquals(0, activity.getSharedPreferences("app_prefs", 0).getLong("current_model_triangles", 0));
        } finally {
            server.hold.countDown();
            server.hold = null;
        }
    }

    @Test
    public void convertedFileIsDeletedOnlyInsideItsFolders() throws Exception {
        String id = "11112222333344445555666677778888";
        File glb = new File(activity.getFilesDir(), "ifc_conversion/" + id + "/m.glb");
        glb.getParentFile().mkdirs();
        new FileOutputStream(glb).close();
        File outside = writeFile("keep.glb", new byte[]{1});
        store().savePendingResult(new PendingConversion(id, "m.glb", now() + 3600, true, 1L, glb.getAbsolutePath(), false));
        activity.sessionHelper.deleteConvertedFile(glb, true);
        activity.sessionHelper.deleteConvertedFile(outside, true);
        assertFalse(glb.exists());
        assertTrue(outside.exists());
        // Not yet acknowledged: the record stays, no longer saved on the phone.
        PendingConversion kept = store().loadPendingResults().get(0);
        assertEquals(id, kept.id);
        assertEquals(null, kept.localPath);
    }

    @Test
    public void openingTheConverterConfirmsAndPrunesReceivedResults() throws Exception {
        String received = "aaaabbbbccccddddeeeeffff00001111";
        String pending = "22223333444455556666777788889999";
        server.results.put(received, new byte[]{1});
        store().savePendingResult(new PendingConversion(received, "a.glb", now() + 3600, true, 10L, null, false));
        store().savePendingResult(new PendingConversion(pending, "b.glb", now() + 3600, false, 0L, null, false));
        // Saved on the phone, but its confirmation failed when it was downloaded.
        String saved = "cccc0000cccc0000cccc0000cccc0000";
        String savedPath = writeFile("c.glb", new byte[]{1}).getAbsolutePath();
        server.results.put(saved, new byte[]{1});
        store().savePendingResult(new PendingConversion(saved, "c.glb", now() + 3600, true, 10L, savedPath, false));
        activity.findViewById(R.id.btn_load_model).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = activity.getSharedPreferences("ifc_pending_results", 0);
        TestServers.waitFor(() -> server.confirmed.containsKey(received) && !prefs.contains(received)
                && prefs.getString(saved, "").contains("\"expiresAt\":0"));
        assertFalse(server.results.containsKey(received));
        // The confirmed saved copy stays listed, still pointing at its file.
        PendingConversion kept = store().loadPendingResults().stream().filter(p -> p.id.equals(saved)).findFirst().get();
        assertEquals(savedPath, kept.localPath);
        assertTrue(kept.acknowledged);
        // A result not yet fetched is not confirmed and stays listed.
        assertTrue(activity.getSharedPreferences("ifc_pending_results", 0).contains(pending));
        assertTrue(TestServers.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("b.glb"));
    }

    @Test
    public void converterRefusalsAndBadAnswersAreShown() throws Exception {
        String status = server.status;
        try {
            server.status = status.replace("\"available\":true", "\"available\":false");
            assertEquals("Конвертер временно недоступен. Попробуйте позже.", convertForError("wall_slab.ifc", IFC));
            server.status = status.replace("104857600", "1000");
            assertTrue(convertForError("wall_slab.ifc", IFC).startsWith("Размер IFC превышает лимит сервера: 0 МБ"));
            server.status = status;
            assertTrue(convertForError("notes.ifc", "hello, not STEP").startsWith("Выберите IFC в формате STEP"));
            String noGeometry = IFC.replaceAll("#\\d+=IFC(WALL|SLAB)\\(.*\n", "");
            assertEquals("В IFC нет геометрии для GLB", convertForError("empty.ifc", noGeometry));
            assertTrue(store().loadPendingResults().isEmpty());
            server.downloadHost = "models-three.example";
            assertEquals("Сервер вернул некорректную ссылку на GLB", convertForError("wall_slab.ifc", IFC));
        } finally {
            server.downloadHost = "models-one.example";
            server.status = status;
        }
    }

    @Test
    public void resultGoneFromTheServerIsForgotten() throws Exception {
        String id = "99998888777766665555444433332222";
        store().savePendingResult(new PendingConversion(id, "gone.glb", now() + 3600, false, 0L, null, false));
        // An expired record without a local file is dropped on load.
        store().savePendingResult(new PendingConversion("00000000000000000000000000000001", "old.glb", now() - 1, false, 0L, null, false));
        activity.findViewById(R.id.btn_load_model).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TestServers.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("old.glb"));
        TestServers.clickText(ShadowDialog.getLatestDialog(), "Проверить обработанный GLB");
        TestServers.waitFor(() -> TestServers.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Не удалось завершить"));
        assertTrue(TestServers.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Результат удалён или час хранения истёк. Выберите IFC повторно."));
        assertTrue(store().loadPendingResults().isEmpty());
    }

    // ── helpers ──

    String convertForError(String name, String content) throws Exception {
        openIfcFromButton(writeFile(name, content.getBytes(StandardCharsets.US_ASCII)));
        TestServers.clickText(ShadowDialog.getLatestDialog(), "Подготовить модель");
        TestServers.waitFor(() -> TestServers.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Не удалось завершить"));
        String text = TestServers.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().dismiss();
        return text.split("\n")[1];
    }

    PendingResultStore store() {
        return new PendingResultStore(activity);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ── helpers ──

    void openIfcFromButton(File ifc) {
        activity.findViewById(R.id.btn_load_model).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ifc)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    File writeFile(String name, byte[] bytes) throws IOException {
        File dir = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(), "picked");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

}
