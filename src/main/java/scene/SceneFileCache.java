/*
 * Wraps a directory and reads a saved scene back by key through the model store, returning null on
 * any error.
 */
package scene;

import app.ar.BimModelStore;
import java.io.File;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public final class SceneFileCache {
    /**
     * Matches names of 64 hex characters and two signed digits from 1 to 3, then optional 32-hex
     * and short numeric parts, then a scene, current, pose or saved suffix, optionally ending in
     * .part.
     */
    public static final Regex FILE_NAME_PATTERN = new Regex("[a-f0-9]{64}_-?[123]_-?[123]\\.(?:[a-f0-9]{32}\\.)?(?:[0-9]{1,3}\\.)?(?:scene|current|pose|saved)(?:\\.part)?");
    public final File directory;

    public SceneFileCache(File directory) {
        this.directory = directory;
    }

    // Returns the saved scene for the key, or null when none can be read.
    public final LocalSceneMap loadScene(String key) {
        try {
            // Each call builds a new store and uses only the first listed entry; exceptions are
            // caught below, so callers see null.
            SceneSection entry = (SceneSection) CollectionsKt.firstOrNull(new BimModelStore(this.directory).listSavedModels(key));
            if (entry != null) {
                return entry.map;
            }
        } catch (Exception e) {
        }
        return null;
    }
}
