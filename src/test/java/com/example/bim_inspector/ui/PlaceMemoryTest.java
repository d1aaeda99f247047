package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ar.SupportUtils;
import app.viewer.ValidityCheck;

import com.example.bim_inspector.MainActivity;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scene.LocalArSession;
import scene.LocalSceneMap;
import scene.PlaneTracker;
import scene.ScenePlacement;
import scene.SceneProcessor;
import scene.SceneResult;
import scene.SearchTask;

/**
 * J53 and J54 below the PRO gate: the screen's scene session maps a textured floor from camera
 * pictures (ORB, triangulation), the place is saved, and a later session finds it (PnP).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceMemoryTest {
    private static final String KEY = "cd".repeat(32) + "_2_-3";
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    @Test
    public void mappedPlaceIsSavedAndFoundFromANewWorld() throws Exception {
        ArScreen s = new ArScreen(KEY);
        LocalArSession session = s.activity.cloudSession;
        ScenePlacement placement = new ScenePlacement(IDENTITY, new ArrayList(), false, false, IDENTITY, IDENTITY);
        assertFalse(session.beginCapture(placement));
        FloorPictures.Floor floor = FloorPictures.rectangles(5);

        for (int i = 0; i < 5; i++) {
            process(s, session, Pose.IDENTITY, new Pose(new float[]{0.15f * i - 0.3f, 0f, 0f}, FloorPictures.DOWN), floor, false, placement, 1000 * i);
        }
        PlaneTracker tracker = session.searchCache;
        LocalSceneMap map = new LocalSceneMap(System.currentTimeMillis(), IDENTITY, new ArrayList(tracker.landmarks), new ArrayList(), false, false);
        assertTrue(map.isUsable());
        // Saving asks the session's licence check (ValidityCheck kind 1) and is refused; the store itself writes the place.
        assertFalse(session.routeStore.saveScene(KEY, map, SupportUtils.createSnapshot(placement, 1L), new ValidityCheck(session.generationCounter.get(), 1, session)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(session.routeStore.saveScene(KEY, map, SupportUtils.createSnapshot(placement, 1L), new ValidityCheck(main.previewGeneration, 0, main)));

        // Without a licence the session does not start the search for the saved place,
        // neither on restartSession nor when the screen starts with restore_scene.
        session.restartSession();
        session.executor.submit(() -> { }).get();
        assertFalse(session.scanning);
        LocalArSession restoring = new ArScreen(KEY, true).activity.cloudSession;
        restoring.executor.submit(() -> { }).get();
        assertTrue(restoring.paused);
        assertFalse(restoring.scanning);
        // A new ARCore world: the room turned by 20 degrees and shifted. The search loads the saved sections.
        Pose world = new Pose(new float[]{0.4f, 0.1f, -0.7f}, new float[]{0f, 0.17364818f, 0f, 0.9848077f});
        new SearchTask(session, session.generationCounter.get(), 0).run();
        assertTrue(session.scanning);
        SceneResult found = null;
        for (int i = 0; i < 10 && found == null; i++) {
            process(s, session, world, new Pose(new float[]{0.03f * i - 0.1f, 0f, 0.05f}, FloorPictures.DOWN), floor, true, null, 10000 + 300 * i);
            found = session.pendingResult.get();
        }
        assertNotNull(found);
        assertNull(found.message);
        float[] expected = new float[16];
        world.toMatrix(expected, 0);
        for (int k = 0; k < 16; k++) {
            assertEquals(expected[k], found.pose[k], 0.01f);
        }
    }

    /** One camera picture through the session's SceneProcessor on its executor, as the screen submits a frame. */
    private static void process(ArScreen s, LocalArSession session, Pose world, Pose physical, FloorPictures.Floor floor,
                                boolean tracking, ScenePlacement placement, long time) throws Exception {
        Camera camera = s.session().getCamera();
        FloorPictures.show(camera, world, physical, -1.5f, floor);
        Frame frame = s.session().update();
        float[] pose = new float[16];
        camera.getPose().toMatrix(pose, 0);
        session.executor.submit(new SceneProcessor(frame.acquireCameraImage(), session, session.generationCounter.get(), tracking,
                placement, camera.getImageIntrinsics().getFocalLength(), camera.getImageIntrinsics().getPrincipalPoint(), pose, time)).get();
    }
}
