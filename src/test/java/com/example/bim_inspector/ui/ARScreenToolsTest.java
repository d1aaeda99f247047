package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bim_inspector.R;
import com.google.android.material.slider.Slider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    /** J59: the plan replaces the camera view; "В AR" returns. */
    @Test
    public void planOpensInsideArAndReturns() throws Exception {
        ARPlacementActivity activity = start();
        click(activity, R.id.btn_plan);
        assertTrue(activity.planMode);
        assertEquals(View.VISIBLE, activity.planController.root.getVisibility());
        assertEquals(View.INVISIBLE, activity.glSurfaceView.getVisibility());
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
        ARPlacementActivity activity = start();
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
        assertEquals(0.4f, activity.modelRenderer.defaultAlpha, 1e-4f);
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
