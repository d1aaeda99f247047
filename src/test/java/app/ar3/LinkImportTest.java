package app.ar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import app.ifc.TestServers;
import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J30, J109: model by link against the link-host stand-in on loopback HTTPS. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends; Conscrypt breaks the JDK server's curve set-up
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the link sheet's window counts as visible; one sandbox with IfcConversionTest's server
public class LinkImportTest {

    MainActivity activity;
    SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServers.start();
        TestServers.serveFile("wall_slab.glb", TestServers.convertedGlb());
        TestServers.serveFile("notes.pdf", "%PDF-1.4 not a model".getBytes());
    }

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        prefs = activity.getSharedPreferences("app_prefs", 0);
    }

    @Test
    public void directGlbLinkLoadsModel() throws Exception {
        Dialog sheet = submitLink("https://files.example/models/wall_slab.glb");
        TestServers.waitFor(() -> prefs.getLong("current_model_triangles", 0) > 0);
        assertEquals(24, prefs.getLong("current_model_triangles", 0));
        assertFalse(sheet.isShowing());
        assertTrue(new File(activity.getFilesDir(), "bim_models/current_model.glb").isFile());
    }

    @Test
    public void dropboxAndYandexLinksLoadTheirModels() throws Exception {
        submitLink("https://www.dropbox.com/s/abc123/wall_slab.glb?dl=0&rlkey=k1");
        TestServers.waitFor(() -> prefs.getLong("current_model_triangles", 0) > 0);
        prefs.edit().clear().commit();
        startActivity(); // a fresh screen: a second model on one screen is J23's concern
        submitLink("https://disk.yandex.ru/d/wall_slab.glb");
        TestServers.waitFor(() -> prefs.getLong("current_model_triangles", 0) > 0);
        assertEquals(24, prefs.getLong("current_model_triangles", 0));
    }

    @Test
    public void staleLinkCacheIsDeleted() throws Exception {
        File dir = new File(activity.getCacheDir(), "link_import");
        dir.mkdirs();
        File stale = new File(dir, "model-1.glb");
        File fresh = new File(dir, "model-2.glb");
        for (File f : new File[]{stale, fresh}) new FileOutputStream(f).close();
        stale.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        submitLink("https://files.example/models/wall_slab.glb");
        TestServers.waitFor(() -> prefs.getLong("current_model_triangles", 0) > 0);
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void linksThatAreNotModelsAreRefused() throws Exception {
        Dialog sheet = submitLink("http://files.example/models/wall_slab.glb");
        assertEquals("Нужна HTTPS-ссылка без логина и пароля", String.valueOf(input(sheet).getError()));
        assertTrue(sheet.isShowing());

        setLink(sheet, "https://user:pw@files.example/models/wall_slab.glb");
        assertEquals("Нужна HTTPS-ссылка без логина и пароля", String.valueOf(input(sheet).getError()));

        setLink(sheet, "https://files.example/docs/notes.pdf");
        TestServers.waitFor(() -> input(sheet).isEnabled());
        assertTrue(TestServers.texts(sheet.getWindow().getDecorView()), TestServers.texts(sheet.getWindow().getDecorView()).contains("не IFC/GLB"));

        setLink(sheet, "https://disk.yandex.ru/d/folder/");
        TestServers.waitFor(() -> input(sheet).isEnabled());
        assertTrue(TestServers.texts(sheet.getWindow().getDecorView()), TestServers.texts(sheet.getWindow().getDecorView()).contains("Это папка"));
        assertEquals(0, prefs.getLong("current_model_triangles", 0));
    }

    Dialog submitLink(String link) {
        activity.findViewById(R.id.btn_load_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(TestServers.texts(sheet.getWindow().getDecorView()).contains("Модель по ссылке"));
        setLink(sheet, link);
        return sheet;
    }

    void setLink(Dialog sheet, String link) {
        input(sheet).setError(null);
        input(sheet).setText(link);
        TestServers.clickText(sheet, "Загрузить");
    }

    static EditText input(Dialog d) {
        return (EditText) findEdit(d.getWindow().getDecorView());
    }

    private static View findEdit(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findEdit(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
