/*
 * Holds one building-model snapshot: non-null version and project strings, an optional description
 * and a list of scene elements. toJson turns it into an org.json object with a nested array of
 * elements. Each element is written with its identity, display fields and transform, and optional
 * fields are left out when empty. equals, hashCode and toString compare and print all four fields
 * by value, in the manner of a Kotlin data class.
 */
package app.viewer;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BIModel {
    /**
     * Expected to hold SceneElement items only, since toJson casts each item and would throw
     * ClassCastException otherwise. The constructor does not check it for null, so a null list
     * fails in toJson, equals and hashCode.
     */
    public final ArrayList elements;
    public final String version;
    public final String project;
    public final String description;

    /**
     * Version and project must be non-null. Description may be null, and equals and hashCode
     * accept a null description.
     */
    public BIModel(String version, String project, String description, ArrayList elements) {
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(project, "project");
        this.version = version;
        this.project = project;
        this.description = description;
        this.elements = elements;
    }

    /**
     * Builds a new JSONObject on every call and does not change the model; element order in the
     * output array follows list order.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject modelJson = new JSONObject();
        modelJson.put("version", this.version);
        modelJson.put("project", this.project);
        // A null description leaves the key out, because org.json's put removes the mapping when
        // given a null value.
        modelJson.put("description", this.description);
        JSONArray elementsJson = new JSONArray();
        for (Object item : this.elements) {
            SceneElement sceneElement = (SceneElement) item;
            JSONObject elementJson = new JSONObject();
            elementJson.put("id", sceneElement.id);
            // An empty globalId is omitted rather than written as an empty string, and description
            // below is handled the same way.
            if (sceneElement.globalId.length() > 0) {
                elementJson.put("globalId", sceneElement.globalId);
            }
            elementJson.put("type", sceneElement.type);
            elementJson.put("name", sceneElement.name);
            if (sceneElement.description.length() > 0) {
                elementJson.put("description", sceneElement.description);
            }
            elementJson.put("system", sceneElement.system);
            elementJson.put("color", sceneElement.color);
            elementJson.put("opacity", Float.valueOf(sceneElement.opacity));
            JSONArray positionJson = new JSONArray();
            float[] position = sceneElement.position;
            // Only the first three position entries are read, and an array shorter than that
            // throws ArrayIndexOutOfBoundsException. Rotation likewise needs four entries and
            // scale three.
            positionJson.put(Float.valueOf(position[0]));
            positionJson.put(Float.valueOf(position[1]));
            positionJson.put(Float.valueOf(position[2]));
            elementJson.put("position", positionJson);
            JSONArray rotationJson = new JSONArray();
            float[] rotation = sceneElement.rotation;
            rotationJson.put(Float.valueOf(rotation[0]));
            rotationJson.put(Float.valueOf(rotation[1]));
            rotationJson.put(Float.valueOf(rotation[2]));
            rotationJson.put(Float.valueOf(rotation[3]));
            elementJson.put("rotation", rotationJson);
            JSONArray scaleJson = new JSONArray();
            float[] scale = sceneElement.scale;
            scaleJson.put(Float.valueOf(scale[0]));
            scaleJson.put(Float.valueOf(scale[1]));
            scaleJson.put(Float.valueOf(scale[2]));
            elementJson.put("scale", scaleJson);
            Map properties = (Map) sceneElement.properties;
            // An element with no properties gets no properties key at all. Keys and values are
            // cast to String, so any other type throws ClassCastException.
            if (!properties.isEmpty()) {
                JSONObject propertiesJson = new JSONObject();
                for (Map.Entry entry : (Set<Map.Entry>) properties.entrySet()) {
                    propertiesJson.put((String) entry.getKey(), (String) entry.getValue());
                }
                elementJson.put("properties", propertiesJson);
            }
            elementsJson.put(elementJson);
        }
        modelJson.put("elements", elementsJson);
        return modelJson;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BIModel)) {
            return false;
        }
        BIModel other = (BIModel) obj;
        return Intrinsics.areEqual(this.version, other.version) && Intrinsics.areEqual(this.project, other.project) && Intrinsics.areEqual(this.description, other.description) && this.elements.equals(other.elements);
    }

    public final int hashCode() {
        // Computes ((version * 31 + project) * 31 + descriptionHash) * 31 + elementsHash, where a
        // null description contributes 0, so models that are equal by equals hash alike.
        return this.elements.hashCode() + ((this.version.hashCode() * 31 + this.project.hashCode()) * 31 + (this.description == null ? 0 : this.description.hashCode())) * 31;
    }

    public final String toString() {
        return "BIModel(version=" + this.version + ", project=" + this.project + ", description=" + this.description + ", elements=" + this.elements + ")";
    }
}
