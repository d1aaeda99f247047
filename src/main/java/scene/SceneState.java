/*
 * Mutable working state for placement: pose and matrix, timing, counters, a threshold, a name, a
 * mode and a marker list.
 */
package scene;

import java.util.ArrayList;

public final class SceneState {
    public float[] pose;
    public float[] matrix;
    public long startTime;
    public long lastSeen;
    public int count;
    public int maxCount;
    public float threshold;
    public java.lang.String name = "";
    public PlacementMode mode;
    public final ArrayList markers;

    public SceneState() {
        this.maxCount = 4;
        this.mode = PlacementMode.LOOK_AROUND;
        this.markers = new ArrayList();
    }

    /**
     * Restores the constructor defaults, including maxCount 4 and LOOK_AROUND, and clears markers
     * in place so any holder of that list sees it empty; name keeps its value.
     */
    public final void reset() {
        this.pose = null;
        this.matrix = null;
        this.startTime = 0L;
        this.lastSeen = 0L;
        this.count = 0;
        this.maxCount = 4;
        this.markers.clear();
        this.threshold = 0.0F;
        this.mode = PlacementMode.LOOK_AROUND;
    }
}
