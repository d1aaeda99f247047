package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.ar3.CalloutOverlayView;
import app.ar3.ElementAlignmentController;
import app.ar3.ElementAlignmentTarget;
import com.example.bim_inspector.R;
import com.google.android.material.slider.Slider;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The AR screen's toolbar jobs, started behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class ARScreenToolsTest {

    /** The screen with the current model loaded, started without a scene key. */
    private static ARPlacementActivity start() throws Exception {
        return new ArScreen(null).activity;
    }

    private static void click(ARPlacementActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return texts(dialog.getWindow().getDecorView());
    }

    /** J48: the alignment menu is PRO; without a licence its PRO dialog opens. */
    @Test
    public void alignmentMenuShowsTheProDialog() throws Exception {
        ARPlacementActivity activity = start();
        click(activity, R.id.btn_mode_toggle);
        assertTrue(latestDialogText().contains("«Привязка модели»"));
    }

    /** J55: the section cut is PRO; without a licence its PRO dialog opens. */
    @Test
    public void sectionCutShowsTheProDialog() throws Exception {
        ARPlacementActivity activity = start();
        click(activity, R.id.btn_section);
        assertTrue(latestDialogText().contains("«Срезы модели»"));
    }

    /** J63: the "model view in AR" panel with its rows. */
    @Test
    public void settingsOpenTheModelViewPanel() throws Exception {
        ARPlacementActivity activity = start();
        click(activity, R.id.btn_settings);
        String text = latestDialogText();
        assertTrue(text.contains("Вид модели в AR"));
        assertTrue(text.contains("Текстуры"));
    }

    /** J63: the panel's PRO rows are locked without a licence: a tap on «Depth API» opens its PRO dialog. */
    @Test
    public void lockedDepthRowShowsTheProDialog() throws Exception {
        ARPlacementActivity activity = start();
        click(activity, R.id.btn_settings);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Depth API", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((View) found.get(0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(latestDialogText().contains("«Depth API»"));
    }

    /** J57: with nothing selected the whole model is hidden and picking stops, then shown again. */
    @Test
    public void hideTogglesTheWholeModel() throws Exception {
        ARPlacementActivity activity = start();
        click(activity, R.id.btn_hide_model);
        assertTrue(activity.modelHidden);
        assertFalse(activity.modelRenderer.pickingAvailable);
        click(activity, R.id.btn_hide_model);
        assertFalse(activity.modelHidden);
        assertTrue(activity.modelRenderer.pickingAvailable);
    }

    /** J59: the plan replaces the camera view and is ready once its geometry arrives; "В AR" returns. */
    @Test
    public void planOpensInsideArAndReturns() throws Exception {
        ARPlacementActivity activity = start();
        click(activity, R.id.btn_plan);
        assertTrue(activity.planMode);
        assertEquals(View.VISIBLE, activity.planController.root.getVisibility());
        assertEquals(View.INVISIBLE, activity.glSurfaceView.getVisibility());
        for (int i = 0; i < 500 && activity.planController.modelView.geometryRef == null; i++) {
            Thread.sleep(10);
            ArScreen.idle();
        }
        assertNotNull(activity.planController.modelView.geometryRef);
        assertEquals(View.GONE, activity.planController.loadingView.getVisibility());
        assertEquals("Исходные координаты", activity.planController.statusText.getText().toString());
        View back = activity.planController.root.findViewWithTag("plan_return_ar");
        assertNotNull(back);
        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.planMode);
        assertEquals(View.VISIBLE, activity.glSurfaceView.getVisibility());
    }

    /** J56: the opacity popup's slider, dragged by the user, reaches the renderer. */
    @Test
    public void opacitySliderReachesTheRenderer() throws Exception {
        ArScreen screen = new ArScreen(null);
        ARPlacementActivity activity = screen.activity;
        click(activity, R.id.btn_transparency);
        assertTrue(activity.opacityController.popup.isShowing());
        View content = activity.opacityController.popup.getContentView();
        Slider slider = findSlider(content);
        assertNotNull(slider);
        slider.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 600, 120);
        float x = slider.getTrackSidePadding() + (600 - 2 * slider.getTrackSidePadding()) * 0.4f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 60, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 60, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40f, slider.getValue(), 0f);
        assertTrue(texts(content).contains("40 %"));
        // The value reaches the renderer on the GL thread.
        screen.gl();
        assertEquals(0.4f, activity.modelRenderer.defaultAlpha, 1e-4f);
    }

    /** J56: a second tap on «Прозр.» closes the opacity popup and the screen lets go of it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void secondTapClosesTheOpacityPopup() throws Exception {
        ARPlacementActivity activity = start();
        click(activity, R.id.btn_transparency);
        PopupWindow popup = activity.opacityController.popup;
        assertTrue(popup.isShowing());
        click(activity, R.id.btn_transparency);
        assertFalse(popup.isShowing());
        assertNull(activity.opacityController.popup);
    }

    /** J51: a tap on an element of the placed model shows its callout and selects the element in the renderer. */
    @Test
    public void tapOnTheModelShowsTheElementCallout() throws Exception {
        ArScreen s = placed(1, 1f);
        tapModel(s, 0.5f, 0.5f, 0.5f);
        View callout = s.activity.calloutController().overlay.findViewWithTag("ar_element_callout");
        assertEquals("Box", ((TextView) callout.findViewWithTag("element_name")).getText().toString());
        assertEquals(Collections.singleton(0), s.activity.modelRenderer.selection);
    }

    /** J51: the settings switch «Скрывать выноски элементов» (default preferences) hides the callouts in AR. */
    @Test
    public void settingsSwitchHidesTheCallouts() throws Exception {
        ArScreen s = placed(1, 1f);
        tapModel(s, 0.5f, 0.5f, 0.5f);
        CalloutOverlayView overlay = s.activity.calloutController().overlay;
        View callout = overlay.findViewWithTag("ar_element_callout");
        drawOverlay(s, overlay);
        assertEquals(View.VISIBLE, callout.getVisibility());
        PreferenceManager.getDefaultSharedPreferences(s.activity).edit().putBoolean("hide_element_callouts", true).commit();
        drawOverlay(s, overlay);
        assertEquals(View.INVISIBLE, callout.getVisibility());
    }

    /** J52: two element callouts offer the alignment by elements; it is PRO, so its PRO dialog opens and nothing starts. */
    @Test
    public void alignmentByElementsIsBehindTheLicence() throws Exception {
        ArScreen s = placed(2, 0.4f);
        tapModel(s, 0.2f, 0.2f, 0.2f);
        tapModel(s, 1.0f, 0.2f, 0.2f);
        assertEquals(2, s.activity.calloutController().calloutViews.size());
        s.activity.calloutController().alignButton.performClick();
        ArScreen.idle();
        assertTrue(latestDialogText().contains("«Привязка по элементам»"));
        assertFalse(s.activity.getElementStore().active);
    }

    /**
     * J52 with PRO: two callouts near the top corners of two 1 m boxes; the real boxes stand 0.1 m and
     * 0.05 m off the model. Aimed at each real point, the surface is found, "Снять опорную точку"
     * takes the point from depth, and after the second the solved preview moves the model onto them;
     * «Применить» keeps it there.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ProLicence.class)
    public void alignmentByElementsTakesItsPointsFromDepth() throws Exception {
        ArScreen s = placed(2, 1f);
        float[] m = s.activity.modelRenderer.getAnchorMatrixCopy();
        for (float[] p : new float[][]{{0.85f, 1f, 0.85f}, {2.85f, 1f, 0.85f}}) {
            // Both taps land on the crosshair: apart by more than the double-tap time.
            aim(s, placement(m, 0f, 0f), p, 2f);
            s.frames(4);
            tapModel(s, p[0], p[1], p[2]);
        }
        s.activity.calloutController().alignButton.performClick();
        ArScreen.idle();
        ElementAlignmentController alignment = s.activity.getElementStore();
        assertTrue(alignment.statusText.getText().toString().startsWith("Опорная точка 1 из 2"));
        s.gl();
        Pose real = placement(m, 0.1f, 0.05f);
        for (int b = 0; b < 2; b++) addBox(s, real, b);
        for (ElementAlignmentTarget target : alignment.targets) {
            aim(s, real, target.point, 1f);
            s.frames(2);
            assertEquals("Снять опорную точку", alignment.primaryButton.getText().toString());
            alignment.primaryButton.performClick();
            s.gl();
            s.frames(5);
        }
        alignment.executor.submit(() -> { }).get();
        s.gl();
        assertTrue(alignment.statusText.getText().toString().startsWith("Предпросмотр привязки · 2 точки"));
        float[] solved = s.activity.modelRenderer.getAnchorMatrixCopy();
        assertEquals(real.tx(), solved[12], 0.01f);
        assertEquals(real.ty(), solved[13], 0.01f);
        assertEquals(real.tz(), solved[14], 0.01f);
        // «Применить» keeps the model on the measured points.
        assertEquals("Применить", alignment.primaryButton.getText().toString());
        alignment.primaryButton.performClick();
        s.gl();
        s.frames(3);
        float[] applied = s.activity.modelRenderer.getAnchorMatrixCopy();
        assertEquals(real.tx(), applied[12], 0.01f);
        assertEquals(real.ty(), applied[13], 0.01f);
        assertEquals(real.tz(), applied[14], 0.01f);
    }

    /** The model matrix m (yaw only) moved by dx, dz as a pose. */
    private static Pose placement(float[] m, float dx, float dz) {
        double yaw = Math.atan2(m[8], m[10]);
        return new Pose(new float[]{m[12] + dx, m[13], m[14] + dz}, new float[]{0f, (float) Math.sin(yaw / 2), 0f, (float) Math.cos(yaw / 2)});
    }

    /** The six faces of box b (edge 1 m at model x = 2b) placed by pose, as planes the stand-in measures. */
    private static void addBox(ArScreen s, Pose pose, int b) {
        float h = (float) Math.sqrt(0.5);
        float[][] turns = {{0f, 0f, 0f, 1f}, {0f, 0f, h, h}, {h, 0f, 0f, h}};
        int[] normals = {1, 0, 2};
        for (int face = 0; face < 6; face++) {
            float[] c = {2 * b + 0.5f, 0.5f, 0.5f};
            c[normals[face / 2]] += face % 2 - 0.5f;
            s.session().addPlane(new Plane(pose.compose(new Pose(c, turns[face / 2])), 1f, 1f));
        }
    }

    /**
     * Puts the camera `distance` m from the model point p (placed by pose), above it and out from its
     * box's centre, turned so that the crosshair (the view's x 0.5, y 0.415) lies on it.
     */
    private static void aim(ArScreen s, Pose pose, float[] p, float distance) {
        float cx = 2 * (int) (p[0] / 2) + 0.5f;
        float[] out = pose.rotateVector(new float[]{Math.signum(p[0] - cx), 1f, Math.signum(p[2] - 0.5f)});
        float n = (float) Math.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2]);
        float[] at = pose.transformPoint(p);
        double yaw = Math.atan2(out[0], out[2]);
        double pitch = -Math.asin(out[1] / n) - Math.atan((240 - 0.415 * 480) / 500);
        s.session().getCamera().setPose(new Pose(new float[]{at[0] + out[0] / n * distance, at[1] + out[1] / n * distance, at[2] + out[2] / n * distance},
                new float[]{0f, (float) Math.sin(yaw / 2), 0f, (float) Math.cos(yaw / 2)})
                .compose(new Pose(new float[3], new float[]{(float) Math.sin(pitch / 2), 0f, 0f, (float) Math.cos(pitch / 2)})));
    }

    /** J58: the layers panel opens in an ArPanel; its layer's hide button hides and shows the element in the renderer. */
    @Test
    public void layerHideReachesTheRenderer() throws Exception {
        ArScreen s = new ArScreen(null);
        click(s.activity, R.id.btn_layers);
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        panel.findViewById(R.id.layer_hide_branch).performClick();
        s.gl();
        assertEquals(Collections.singleton(0), s.activity.modelRenderer.hiddenIds);
        // Shown again: the layer state is remembered for the model, also by later tests.
        panel.findViewById(R.id.layer_hide_branch).performClick();
        s.gl();
        assertTrue(s.activity.modelRenderer.hiddenIds.isEmpty());
    }

    /** The screen with the current model of boxes placed on the floor 1.5 m ahead. */
    private static ArScreen placed(int boxes, float edge) throws Exception {
        ArScreen s = new ArScreen(null, boxes, edge, false);
        s.addFloor();
        s.lookAtFloor();
        s.frames(5);
        return s;
    }

    /** Taps the GL view where the renderer draws the model point (x, y, z); waits for the pick and the selection. */
    private static void tapModel(ArScreen s, float x, float y, float z) throws Exception {
        float[] clip = new float[4];
        android.opengl.Matrix.multiplyMV(clip, 0, s.activity.modelRenderer.viewProjection, 0, new float[]{x, y, z, 1f}, 0);
        View gl = s.activity.glSurfaceView;
        float px = (clip[0] / clip[3] + 1f) / 2f * gl.getWidth();
        float py = (1f - clip[1] / clip[3]) / 2f * gl.getHeight();
        s.touch(MotionEvent.ACTION_DOWN, px, py);
        s.touch(MotionEvent.ACTION_UP, px, py);
        s.gl();
        s.gl();
    }

    /** Draws a frame, then the callout overlay (it places the callouts while the frame's pose is fresh). */
    private static void drawOverlay(ArScreen s, View overlay) throws Exception {
        s.frames(1);
        overlay.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    /** J53: without a licence the record-place button stays off and no save prompt opens. */
    @Test
    public void recordPlaceStaysOffBehindTheLicence() throws Exception {
        ARPlacementActivity activity = start();
        ShadowDialog.reset();
        click(activity, R.id.btn_record_place);
        assertFalse(activity.proAccess);
        assertFalse(activity.sceneRecordButton.isEnabled());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /** J64: tracking lines reach ar-tracking.txt; a full log rotates into the previous copy, again and again. */
    @Test
    public void trackingLogWritesAndRotates() throws Exception {
        ARPlacementActivity activity = start();
        app.qr.TrackingLog log = activity.lazyLogger.getValue();
        File file = log.logFile;
        File previous = new File(file.getParentFile(), "ar-tracking.previous.txt");
        activity.logDebugState("first line");
        for (int round = 0; round < 2; round++) {
            drain(log);
            Files.write(file.toPath(), new byte[140 * 1024]);
            activity.logDebugState("after rotation " + round);
        }
        log.close();
        assertTrue(log.executor.awaitTermination(5, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("after rotation 1"));
        assertTrue(file.length() < 1024);
        assertEquals(140 * 1024, previous.length());
    }

    private static void drain(app.qr.TrackingLog log) throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        log.executor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static Slider findSlider(View view) {
        if (view instanceof Slider) return (Slider) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Slider found = findSlider(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
