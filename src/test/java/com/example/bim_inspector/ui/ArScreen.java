package com.example.bim_inspector.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the AR screen as MainActivity does and drives its GL renderer by hand (no GL thread under Robolectric). */
final class ArScreen {
    final ActivityController<ARPlacementActivity> controller;
    final ARPlacementActivity activity;
    final GLSurfaceView.Renderer renderer;

    ArScreen(String sceneKey) throws Exception {
        this(sceneKey, 1, 1f, false);
    }

    ArScreen(String sceneKey, boolean restoreScene) throws Exception {
        this(sceneKey, 1, 1f, restoreScene);
    }

    /** The current model: {@code boxes} boxes of edge {@code edge} m (TestModels.writeBoxes). */
    ArScreen(String sceneKey, int boxes, float edge, boolean restoreScene) throws Exception {
        // The model the main screen keeps, at bim_models/current_model.glb.
        TestModels.writeBoxes(RuntimeEnvironment.getApplication(), boxes, edge);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ARPlacementActivity.class)
                .putExtra(ARPlacementActivity.EXTRA_SCENE_KEY, sceneKey)
                .putExtra(ARPlacementActivity.EXTRA_RESTORE_SCENE, restoreScene);
        controller = Robolectric.buildActivity(ARPlacementActivity.class, intent).setup();
        activity = controller.get();
        idle();
        Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
        f.setAccessible(true);
        renderer = (GLSurfaceView.Renderer) f.get(activity.glSurfaceView);
        awaitModel();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
    }

    /** The screen loads the model off the UI thread and hands it over on the GL thread. */
    void awaitModel() throws InterruptedException {
        for (int i = 0; i < 500 && !activity.modelLoaded; i++) Thread.sleep(10);
        if (!activity.modelLoaded) throw new AssertionError("model not loaded");
        idle();
    }

    Session session() {
        return activity.arSessionManager.arSession;
    }

    /** A floor 1.5 m below the camera, 10 m square. */
    void addFloor() {
        session().addPlane(new Plane(new Pose(new float[]{0f, -1.5f, 0f}, new float[]{0f, 0f, 0f, 1f}), 10f, 10f));
    }

    /** The camera 1.5 m above the floor, looking 45 degrees down: the screen centre hits the floor 1.5 m ahead. */
    void lookAtFloor() {
        session().getCamera().setPose(new Pose(new float[]{0f, 0f, 0f}, new float[]{-0.38268343f, 0f, 0f, 0.9238795f}));
    }

    /** The floor in view for four frames: the model is placed on it 1.5 m ahead. */
    void placeOnFloor() throws InterruptedException {
        addFloor();
        lookAtFloor();
        frames(4);
    }

    /** Draws n frames 100 ms apart (ARCore timestamps are real time; stability needs 250 ms). */
    void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // Both clocks move: ARCore's frame time (real) and the app's SystemClock (the looper's).
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            renderer.onDrawFrame(null);
            idle();
        }
    }

    /** Runs the capture worker's tasks and what they post back to the main thread. */
    void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            activity.captureController.executor.submit(() -> { }).get();
            idle();
        }
    }

    /** Waits for the events queued to the GL thread (its GLThread runs queued events), then for what they post. */
    void gl() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        activity.glSurfaceView.queueEvent(done::countDown);
        if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("GL thread idle");
        idle();
    }

    /** Where the renderer's model matrix puts the centre of the 1 m box. */
    float[] modelCentre() {
        float[] m = activity.modelRenderer.getAnchorMatrixCopy();
        float[] c = new float[4];
        android.opengl.Matrix.multiplyMV(c, 0, m, 0, new float[]{0.5f, 0.5f, 0.5f, 1f}, 0);
        return c;
    }

    /** One touch event on the GL view; xy holds one x,y pair per pointer (ids 0, 1, ...). */
    void touch(int action, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = android.os.SystemClock.uptimeMillis();
        activity.glSurfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
