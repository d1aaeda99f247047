/*
 * Immutable value that pairs a scene id with its list of sections and a route placement, with
 * equality over all three fields.
 */
package scene;

import java.util.ArrayList;

public final class SavedSceneRoute {
    public final String sceneId;
    public final ArrayList sections;
    public final SceneRoutePlacement placement;

    public SavedSceneRoute(String sceneId, ArrayList sections, SceneRoutePlacement placement) {
        this.sceneId = sceneId;
        this.sections = sections;
        this.placement = placement;
    }

    /**
     * Calls equals directly on this object's fields, and hashCode calls hashCode on them, so all
     * three fields must be non-null. sections compare by ArrayList element equality.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SavedSceneRoute) {
                SavedSceneRoute data = (SavedSceneRoute) other;
                if (sceneId.equals(data.sceneId) && sections.equals(data.sections) && placement.equals(data.placement)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = sceneId.hashCode();
        result = result * 31 + sections.hashCode();
        result = result * 31 + placement.hashCode();
        return result;
    }

    public String toString() {
        String sceneId = this.sceneId;
        ArrayList sections = this.sections;
        SceneRoutePlacement placement = this.placement;
        return "SavedSceneRoute(id=" + sceneId + ", sections=" + sections + ", placement=" + placement + ")";
    }
}
