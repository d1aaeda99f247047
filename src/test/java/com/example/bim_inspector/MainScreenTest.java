package com.example.bim_inspector;

import static com.example.bim_inspector.MainScreenHelper.glbLoaded;
import static com.example.bim_inspector.MainScreenHelper.idle;
import static com.example.bim_inspector.MainScreenHelper.pickFile;
import static com.example.bim_inspector.MainScreenHelper.startMain;
import static com.example.bim_inspector.MainScreenHelper.waitFor;
import static com.example.bim_inspector.MainScreenHelper.writeGlb;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.slider.Slider;

import app.ar3.InfoSheetDialog;
import app.ar3.ModelRenderer;
import app.ar3.OrbitCamera;
import app.viewer.PreviewRenderer;
import app.viewer.ModelCache;
import app.viewer.ModelEntry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs (issue 4), through MainActivity's own buttons and load paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainScreenTest {

    private static File picked(String name, float size) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalCacheDir();
        return writeGlb(new File(dir, "picked/" + name), size);
    }

    private static InfoSheetDialog latestSheet() {
        return (InfoSheetDialog) ShadowDialog.getLatestDialog();
    }

    /** J23: the picked GLB becomes current_model.glb, a recent entry, and the shown preview. */
    @Test
    public void openGlbThroughPickerLoadsAndAddsRecent() throws Exception {
        MainActivity activity = startMain();
        File glb = picked("house.glb", 1f);
        Intent picker = pickFile(activity, glb);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        waitFor(() -> glbLoaded(activity));

        File current = new File(activity.getFilesDir(), "bim_models/current_model.glb");
        assertArrayEquals(Files.readAllBytes(glb.toPath()), Files.readAllBytes(current.toPath()));
        List<ModelEntry> recents = new ModelCache(activity).readEntries();
        assertEquals(1, recents.size());
        assertEquals("house.glb", recents.get(0).name);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_model_preview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.model_load_overlay).getVisibility());
        assertFalse(activity.loading);
        assertTrue(activity.findViewById(R.id.btn_load_model).isEnabled());
    }

    /** J23 twice: a second picked GLB replaces the first in a new preview; both are recents. */
    @Test
    public void openSecondGlbAfterFirst() throws Exception {
        MainActivity activity = startMain();
        pickFile(activity, picked("first.glb", 1f));
        waitFor(() -> glbLoaded(activity));
        Object firstRenderer = activity.modelRenderer;
        File second = picked("second.glb", 2f);
        pickFile(activity, second);
        TextView name = activity.findViewById(R.id.preview_model_name);
        waitFor(() -> "second.glb".contentEquals(name.getText()) && !activity.loading);

        assertNotNull(activity.modelRenderer);
        assertFalse(firstRenderer == activity.modelRenderer);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_model_preview).getVisibility());
        File current = new File(activity.getFilesDir(), "bim_models/current_model.glb");
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(current.toPath()));
        assertEquals(2, new ModelCache(activity).readEntries().size());
        OrbitCamera camera = (OrbitCamera) activity.previewHelper.payload;
        drawPreview(activity, camera);
        assertEquals(1.0, camera.bounds.getCenterX(), 1e-6);
    }

    /** J6: a fresh screen shows the stored model with its name, elements, triangles and size. */
    @Test
    public void currentModelInfoShownOnStart() throws Exception {
        MainActivity first = startMain();
        File glb = picked("tetra.glb", 1f);
        pickFile(first, glb);
        waitFor(() -> glbLoaded(first));

        MainActivity activity = startMain();
        assertEquals("tetra.glb", ((TextView) activity.findViewById(R.id.preview_model_name)).getText().toString());
        String info = ((TextView) activity.findViewById(R.id.tv_model_info)).getText().toString();
        assertEquals("1 элемент · 4 полигона\n" + MainActivity.formatFileSize(glb.length()), info);
    }

    /** J20: stored recents are listed as cards under "НЕДАВНИЕ · n". */
    @Test
    public void recentModelsListed() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        new ModelCache(ctx).addModel(picked("a.glb", 1f), "a.glb");
        new ModelCache(ctx).addModel(picked("b.glb", 2f), "b.glb");
        MainActivity activity = startMain();

        assertEquals(View.VISIBLE, activity.recentModelsView.getVisibility());
        assertEquals("НЕДАВНИЕ · 2", ((TextView) activity.recentModelsView.getChildAt(0)).getText().toString());
        View card = activity.recentModelsView.getChildAt(1);
        String name = ((TextView) card.findViewById(R.id.recent_model_name)).getText().toString();
        assertTrue(name.equals("a.glb") || name.equals("b.glb"));
    }

    /** J21: a recent card's open button loads its cached copy as the current model. */
    @Test
    public void openRecentModelLoadsIt() throws Exception {
        File glb = picked("recent.glb", 3f);
        new ModelCache(RuntimeEnvironment.getApplication()).addModel(glb, "recent.glb");
        MainActivity activity = startMain();

        activity.recentModelsView.getChildAt(1).findViewById(R.id.recent_model_open).performClick();
        waitFor(() -> glbLoaded(activity));
        File current = new File(activity.getFilesDir(), "bim_models/current_model.glb");
        assertArrayEquals(Files.readAllBytes(glb.toPath()), Files.readAllBytes(current.toPath()));
        assertEquals("recent.glb", ((TextView) activity.findViewById(R.id.preview_model_name)).getText().toString());
        assertEquals(1, new ModelCache(activity).readEntries().size());
    }

    /** J22: remove → "Удалить из недавних?" → Удалить drops the entry and its copy. */
    @Test
    public void removeRecentModel() throws Exception {
        ModelCache cache = new ModelCache(RuntimeEnvironment.getApplication());
        cache.addModel(picked("gone.glb", 1f), "gone.glb");
        ModelEntry entry = cache.readEntries().get(0);
        File copy = cache.entryFile(entry);
        assertTrue(copy.isFile());
        MainActivity activity = startMain();

        activity.recentModelsView.getChildAt(1).findViewById(R.id.recent_model_remove).performClick();
        idle();
        latestSheet().actionButton.performClick();
        idle();
        assertTrue(new ModelCache(activity).readEntries().isEmpty());
        assertFalse(copy.exists());
        assertEquals(View.GONE, activity.recentModelsView.getVisibility());
    }

    /** J31: a demo row loads its bundled asset, shown with its element count, not added to recents. */
    @Test
    public void demoModelLoadsFromAssets() throws Exception {
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_load_demo).performClick();
        idle();
        InfoSheetDialog sheet = latestSheet();
        View row = sheet.contentLayout.findViewWithTag("demo_model_3"); // Двухэтажный каркас
        assertNotNull(row);
        row.performClick();
        waitFor(() -> glbLoaded(activity));

        SharedPreferences prefs = activity.getSharedPreferences("app_prefs", 0);
        assertEquals("demo/concrete-frame.glb", prefs.getString("bundled_demo_asset", null));
        String info = ((TextView) activity.findViewById(R.id.tv_model_info)).getText().toString();
        assertTrue(info, info.startsWith("14 элементов · 168 полигонов"));
        assertTrue(new ModelCache(activity).readEntries().isEmpty());
    }

    /** J11 and J12: the style and shadow buttons cycle their saved settings. */
    @Test
    public void previewStyleAndShadowButtons() throws Exception {
        MainActivity activity = startMain();
        pickFile(activity, picked("style.glb", 1f));
        waitFor(() -> glbLoaded(activity));
        ImageButton style = activity.findViewById(R.id.preview_textures);
        style.performClick();
        SharedPreferences prefs = activity.getSharedPreferences("preview_style", 0);
        assertEquals(2, prefs.getInt("style", -1));
        assertEquals(2, activity.previewStyle);
        assertTrue(style.getContentDescription().toString().endsWith("Переключить на Цвет"));
        ModelRenderer renderer = activity.modelRenderer;
        waitFor(() -> renderer.highlightMode && !renderer.texturesEnabled);

        ImageButton shadows = activity.findViewById(R.id.preview_shadows);
        assertTrue(renderer.shadowsEnabled);
        shadows.performClick();
        assertFalse(prefs.getBoolean("shadows", true));
        assertEquals("Включить тени", shadows.getContentDescription().toString());
        waitFor(() -> !renderer.shadowsEnabled);
    }

    /** J15: fullscreen hides the header and frees the orientation; Back restores both. */
    @Test
    public void fullscreenPreviewEntersAndExits() throws Exception {
        MainActivity activity = startMain();
        pickFile(activity, picked("full.glb", 1f));
        waitFor(() -> glbLoaded(activity));

        activity.findViewById(R.id.preview_fullscreen).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.header).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /** J33: "Убрать модель" clears the model flags and brings the load buttons back. */
    @Test
    public void resetModelRemovesPreview() throws Exception {
        MainActivity activity = startMain();
        pickFile(activity, picked("reset.glb", 1f));
        waitFor(() -> glbLoaded(activity));

        activity.findViewById(R.id.btn_reset_model).performClick();
        idle();
        latestSheet().actionButton.performClick();
        idle();
        assertFalse(glbLoaded(activity));
        assertFalse(new File(activity.getFilesDir(), "bim_models/current_model.bim").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_model_preview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_load_buttons).getVisibility());
        assertEquals(View.VISIBLE, activity.recentModelsView.getVisibility());
    }

    /** J32 and J38: the formats page opens in a browser; the settings button opens settings. */
    @Test
    public void formatsPageAndSettings() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_model_formats).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://bim-viewer.example/ifc-i-glb/", view.getDataString());

        activity.findViewById(R.id.btn_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.bim_inspector.ui.SettingsActivity", settings.getComponent().getClassName());
    }

    /** J5: an existing current_model.glb without a recent entry is seeded into the recents. */
    @Test
    public void startSeedsExistingGlbAsRecent() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        writeGlb(new File(ctx.getFilesDir(), "bim_models/current_model.glb"), 1f);
        MainActivity activity = startMain();
        waitFor(() -> !new ModelCache(activity).readEntries().isEmpty());
        assertEquals("Последняя GLB-модель.glb", new ModelCache(activity).readEntries().get(0).name);
    }

    /**
     * J7, J10 and J107: the preview renderer's surface callbacks (run here on the test thread, as
     * the GL thread would) load the current model, fit the orbit camera to its bounds and hand a
     * thumbnail to the recent cache; the centre button puts a moved camera back.
     */
    @Test
    public void previewRendererFitsCameraAndCentreResets() throws Exception {
        MainActivity activity = startMain();
        File glb = picked("view.glb", 2f);
        pickFile(activity, glb);
        waitFor(() -> glbLoaded(activity));

        OrbitCamera camera = (OrbitCamera) activity.previewHelper.payload;
        PreviewRenderer renderer = drawPreview(activity, camera);
        assertTrue(renderer.ready);
        assertNotNull(renderer.model);
        assertEquals(1, renderer.model.elements.size());
        assertEquals(1.0, camera.bounds.getCenterX(), 1e-6);
        assertTrue(camera.distance > 0);
        assertEquals(35.0, camera.yaw, 1e-9);

        ModelEntry entry = new ModelCache(activity).readEntries().get(0);
        File thumb = new File(activity.getFilesDir(), "recent_models/" + entry.hash + ".png");
        waitFor(thumb::isFile);

        camera.yaw = 100.0;
        camera.posX = 50.0;
        activity.findViewById(R.id.preview_center).performClick();
        waitFor(() -> camera.yaw == 35.0);
        assertEquals(1.0, camera.posX, 1e-6);
    }

    /** Runs the preview renderer's surface callbacks on the test thread, as the GL thread would. */
    private static PreviewRenderer drawPreview(MainActivity activity, OrbitCamera camera) {
        PreviewRenderer renderer = new PreviewRenderer(activity, activity.previewGeneration, camera, activity.modelPreviewGL);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, activity.modelPreviewGL.getWidth(), activity.modelPreviewGL.getHeight());
        renderer.onDrawFrame(null);
        return renderer;
    }

    /** J14: the layers button opens the layer panel over the preview; Cancel closes it. */
    @Test
    public void layersPanelOpensAndCancels() throws Exception {
        MainActivity activity = startMain();
        pickFile(activity, picked("layers.glb", 1f));
        waitFor(() -> glbLoaded(activity));
        drawPreview(activity, (OrbitCamera) activity.previewHelper.payload);

        activity.findViewById(R.id.preview_layers).performClick();
        waitFor(() -> activity.findViewById(R.id.layers_apply) != null);
        assertNotNull(activity.findViewById(R.id.layers_recycler_view));
        activity.findViewById(R.id.layers_cancel).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.layers_apply) == null
                || !activity.findViewById(R.id.layers_apply).isShown());
    }

    /** J14: "Снять все" hides every element in the renderer; Apply keeps it, saved for the model. */
    @Test
    public void layersPanelHideAllAndApply() throws Exception {
        MainActivity activity = startMain();
        pickFile(activity, picked("layers-apply.glb", 7f));
        waitFor(() -> glbLoaded(activity));
        drawPreview(activity, (OrbitCamera) activity.previewHelper.payload);

        activity.findViewById(R.id.preview_layers).performClick();
        waitFor(() -> activity.findViewById(R.id.layers_apply) != null);
        activity.findViewById(R.id.btn_deselect_all).performClick();
        waitFor(() -> activity.modelRenderer.hiddenIds.size() == 1);
        activity.findViewById(R.id.layers_apply).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.layers_apply) == null);
        assertEquals(1, activity.modelRenderer.hiddenIds.size());
        SharedPreferences layers = activity.getSharedPreferences("model_layer_visibility", 0);
        assertTrue(layers.getAll().toString(), layers.getAll().keySet().stream().anyMatch(k -> k.startsWith("elements:")));
    }

    /** J8: a tap on the middle of the preview selects the element under it. */
    @Test
    public void tapOnPreviewSelectsElement() throws Exception {
        MainActivity activity = startMain();
        pickFile(activity, picked("tap.glb", 2f));
        waitFor(() -> glbLoaded(activity));
        drawPreview(activity, (OrbitCamera) activity.previewHelper.payload);

        ViewGroup bar = tapCentre(activity);

        // J9: "Скрыть" hides the selected element in the renderer.
        tool(bar, "Скрыть выбранные элементы").performClick();
        waitFor(() -> activity.modelRenderer.hiddenIds.size() == 1);
    }

    /** Taps the middle of the preview, waits for the selection and returns the shown element tool bar. */
    private static ViewGroup tapCentre(MainActivity activity) throws InterruptedException {
        View gl = activity.modelPreviewGL;
        float x = gl.getWidth() / 2f, y = gl.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ViewGroup bar = activity.getWindow().getDecorView().findViewWithTag("preview_element_actions");
        waitFor(() -> activity.previewController.panel.lastSelectedId != null && bar.getVisibility() == View.VISIBLE);
        return bar;
    }

    private static View tool(ViewGroup bar, String description) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (description.contentEquals(bar.getChildAt(i).getContentDescription())) return bar.getChildAt(i);
        }
        return null;
    }

    /** J9: isolate, the opacity slider and "По типу" act on the selection in the renderer. */
    @Test
    public void selectionIsolateOpacityAndGroup() throws Exception {
        MainActivity activity = startMain();
        pickFile(activity, writeGlb(new File(picked("x.glb", 1f).getParentFile(), "pair.glb"), 2f, 2));
        waitFor(() -> glbLoaded(activity));
        drawPreview(activity, (OrbitCamera) activity.previewHelper.payload);
        ViewGroup bar = tapCentre(activity);
        ModelRenderer renderer = activity.modelRenderer;
        assertEquals(1, renderer.selection.size());

        tool(bar, "Изолировать выбранные элементы").performClick();
        waitFor(() -> renderer.isolated);

        tool(bar, "Видимость выбранных элементов").performClick();
        ViewGroup panel = activity.getWindow().getDecorView().findViewWithTag("preview_selection_opacity");
        Slider slider = (Slider) panel.getChildAt(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float x = slider.getWidth() / 4f, y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(slider.getValue() < 100f);
        waitFor(() -> Math.abs(renderer.averageOpacity() * 100f - slider.getValue()) < 0.01f);

        tool(bar, "Выбрать все элементы этого типа").performClick();
        waitFor(() -> activity.previewController.panel.calloutIds.size() == 2);
    }

    /** J8: a long press on the model moves the orbit pivot onto the surface under the finger. */
    @Test
    public void longPressSetsOrbitPivot() throws Exception {
        MainActivity activity = startMain();
        pickFile(activity, picked("pivot.glb", 4f));
        waitFor(() -> glbLoaded(activity));
        OrbitCamera camera = (OrbitCamera) activity.previewHelper.payload;
        drawPreview(activity, camera);
        double distance = camera.distance;

        View gl = activity.modelPreviewGL;
        float x = gl.getWidth() / 2f, y = gl.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        gl.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> camera.anchor != null);
        assertTrue(camera.distance < distance);
        assertFalse(camera.autoFit);
        assertTrue(activity.previewController.panel.lastSelectedId == null);
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * J23 error paths: a file that is not a GLB gives the error sheet and leaves the screen usable
     * with the old model in place; a picked file of another type is ignored.
     */
    @Test
    public void badPickedFilesAreRefused() throws Exception {
        MainActivity activity = startMain();
        File glb = picked("good.glb", 1f);
        pickFile(activity, glb);
        waitFor(() -> glbLoaded(activity));

        File broken = new File(glb.getParentFile(), "broken.glb");
        Files.write(broken.toPath(), "this is not a binary glTF file at all".getBytes("UTF-8"));
        pickFile(activity, broken);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        InfoSheetDialog sheet = latestSheet();
        assertTrue(texts(sheet.getWindow().getDecorView()), texts(sheet.getWindow().getDecorView()).contains("Не удалось прочитать модель GLB"));
        assertFalse(activity.loading);
        assertEquals(View.GONE, activity.findViewById(R.id.model_load_overlay).getVisibility());
        File current = new File(activity.getFilesDir(), "bim_models/current_model.glb");
        assertArrayEquals(Files.readAllBytes(glb.toPath()), Files.readAllBytes(current.toPath()));
        assertEquals(1, new ModelCache(activity).readEntries().size());

        sheet.dismiss();
        File text = new File(glb.getParentFile(), "notes.txt");
        Files.write(text.toPath(), "x".getBytes("UTF-8"));
        pickFile(activity, text);
        idle();
        assertFalse(activity.loading);
        assertEquals("good.glb", activity.getSharedPreferences("app_prefs", 0).getString("current_model_name", null));
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** J13: the "Срез" popup's axis and side buttons reach the renderer's section state. */
    @Test
    public void sectionCutAppliedToRenderer() throws Exception {
        MainActivity activity = startMain();
        pickFile(activity, picked("cut.glb", 1f));
        waitFor(() -> glbLoaded(activity));
        drawPreview(activity, (OrbitCamera) activity.previewHelper.payload);

        activity.findViewById(R.id.preview_section).performClick();
        idle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        findByText(popup, "X").performClick();
        findByText(popup, "Перевернуть").performClick();
        waitFor(() -> activity.modelRenderer.sectionState.axis == 0 && activity.modelRenderer.sectionState.reverse);
    }

    /** J20 rule: at most 20 recents are kept, and from 18 on the list warns about the limit. */
    @Test
    public void recentListCapacity() throws Exception {
        ModelCache cache = new ModelCache(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 21; i++) {
            cache.addModel(picked("m" + i + ".glb", i), "m" + i + ".glb");
        }
        assertEquals(20, cache.readEntries().size());
        MainActivity activity = startMain();
        TextView warning = activity.recentModelsView.findViewWithTag("recent_capacity_warning");
        assertTrue(warning.getText().toString().startsWith("Сохранено 20 из 20."));
        assertEquals("НЕДАВНИЕ · 20", ((TextView) activity.recentModelsView.getChildAt(0)).getText().toString());
    }

    /** J39: a changed recent_models/axes_revision rebuilds the preview when the screen resumes. */
    @Test
    public void resumeRebuildsPreviewAfterAxesChange() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        pickFile(activity, picked("axes.glb", 1f));
        waitFor(() -> glbLoaded(activity));
        Object renderer = activity.modelRenderer;
        View surface = activity.modelPreviewGL;

        controller.pause();
        controller.resume();
        idle();
        assertTrue(renderer == activity.modelRenderer);

        controller.pause();
        activity.getSharedPreferences("recent_models", 0).edit().putLong("axes_revision", 7L).commit();
        controller.resume();
        idle();
        assertNotNull(activity.modelRenderer);
        assertFalse(renderer == activity.modelRenderer);
        assertFalse(surface == activity.modelPreviewGL);
        assertEquals(R.id.model_preview_gl, activity.modelPreviewGL.getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_model_preview).getVisibility());
    }

    /** J31, the built-in entry: "Тестовый куб" is generated in code and shown as the demo model. */
    @Test
    public void demoCubeIsGenerated() throws Exception {
        MainActivity activity = startMain();
        activity.findViewById(R.id.btn_load_demo).performClick();
        idle();
        latestSheet().contentLayout.findViewWithTag("demo_model_0").performClick();
        SharedPreferences prefs = activity.getSharedPreferences("app_prefs", 0);
        waitFor(() -> prefs.getBoolean("is_demo_model", false)
                && activity.findViewById(R.id.layout_model_preview).getVisibility() == View.VISIBLE);
        assertFalse(prefs.contains("bundled_demo_asset"));
        String info = ((TextView) activity.findViewById(R.id.tv_model_info)).getText().toString();
        assertTrue(info, info.matches("\\d+ элемент.*"));
        assertTrue(new ModelCache(activity).readEntries().isEmpty());
    }
}
