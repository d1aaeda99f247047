package app.viewer;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/** One BIM element of the scene model (an entry of "elements" in current_model.bim). */
public final class SceneElement {
    public final String id;
    public final String globalId;
    public final String type;
    public final String name;
    public final String description;
    public final float[] position;
    /** Quaternion x, y, z, w. */
    public final float[] rotation;
    public final float[] scale;
    public final String color;
    public final String system;
    public final float opacity;
    public final Map<String, String> properties;

    public SceneElement(String id, String globalId, String type, String name, String description,
                        float[] position, float[] rotation, float[] scale, String color,
                        String system, float opacity, Map<String, String> properties) {
        this.id = id;
        this.globalId = globalId;
        this.type = type;
        this.name = name;
        this.description = description;
        this.position = position;
        this.rotation = rotation;
        this.scale = scale;
        this.color = color;
        this.system = system;
        this.opacity = opacity;
        this.properties = properties;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SceneElement)) return false;
        SceneElement that = (SceneElement) other;
        return id.equals(that.id) && globalId.equals(that.globalId) && type.equals(that.type)
                && name.equals(that.name) && description.equals(that.description)
                && Arrays.equals(position, that.position) && Arrays.equals(rotation, that.rotation)
                && Arrays.equals(scale, that.scale) && color.equals(that.color)
                && system.equals(that.system) && Float.compare(opacity, that.opacity) == 0
                && Objects.equals(properties, that.properties);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(id, globalId, type, name, description, color, system, properties);
        result = result * 31 + Arrays.hashCode(position);
        result = result * 31 + Arrays.hashCode(rotation);
        result = result * 31 + Arrays.hashCode(scale);
        return result * 31 + Float.hashCode(opacity);
    }

    @Override
    public String toString() {
        return "SceneElement(id=" + id + ", type=" + type + ", name=" + name + ", system=" + system + ")";
    }
}
