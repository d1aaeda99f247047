package app.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.viewer.ValidityCheck;
import com.example.bim_inspector.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scene.LocalSceneMap;
import scene.SceneFileCache;
import scene.SceneLandmark;
import scene.SceneMarker;
import scene.SceneRoutePlacement;

/** J53 writes a place into files/local_ar_scenes; J37/J54 read it back by the scene key. */
@RunWith(RobolectricTestRunner.class)
public class BimModelStoreTest {
    private static final String KEY = "ab".repeat(32) + "_2_-3";

    private static LocalSceneMap sceneMap() {
        Random random = new Random(7);
        ArrayList<SceneLandmark> features = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            byte[] descriptor = new byte[32];
            random.nextBytes(descriptor);
            features.add(new SceneLandmark(new float[]{random.nextFloat(), random.nextFloat(), -random.nextFloat()}, descriptor));
        }
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        return new LocalSceneMap(1700000000000L, identity, features, new ArrayList<>(), true, true);
    }

    @Test
    public void savedPlaceIsReadBackAndADamagedSceneIsRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File(activity.getFilesDir(), "local_ar_scenes");
        LocalSceneMap scene = sceneMap();
        float[] modelInAnchor = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1.5f, -0.2f, 3f, 1};
        ArrayList<SceneMarker> markers = new ArrayList<>();
        markers.add(new SceneMarker("Q1", new float[]{1, 2, 3}, new float[]{0.5f, 0f, -1f}, false));
        SceneRoutePlacement route = new SceneRoutePlacement(1700000005000L, modelInAnchor, markers, true, false);

        assertTrue(new BimModelStore(dir).saveScene(KEY, scene, route,
                new ValidityCheck(activity.previewGeneration, 0, activity)));

        LocalSceneMap restored = new SceneFileCache(dir).loadScene(KEY);
        assertNotNull(restored);
        assertEquals(1700000005000L, restored.savedAt);
        assertEquals(scene.landmarks.size(), restored.landmarks.size());
        SceneLandmark first = (SceneLandmark) scene.landmarks.get(0);
        SceneLandmark firstRead = (SceneLandmark) restored.landmarks.get(0);
        assertArrayEquals(first.point, firstRead.point, 0f);
        assertArrayEquals(first.descriptor, firstRead.descriptor);
        assertArrayEquals(modelInAnchor, restored.modelMatrix, 0f);
        assertEquals("Q1", ((SceneMarker) restored.markers.get(0)).id);

        File sceneFile = dir.listFiles((d, name) -> name.endsWith(".0.scene"))[0];
        byte[] bytes = Files.readAllBytes(sceneFile.toPath());
        bytes[200] ^= 1;
        try {
            SupportUtils.readSceneMap(bytes);
            fail("damaged scene accepted");
        } catch (IllegalArgumentException expected) {
        }
        Files.write(sceneFile.toPath(), bytes);
        assertNull(new SceneFileCache(dir).loadScene(KEY));
    }
}
