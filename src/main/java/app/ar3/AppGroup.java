package app.ar3;

import com.example.bim_inspector.ElementMetadata;

import app.viewer.GlbMesh;
import app.viewer.PropertyExtractor;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The meshes of one selected element; summary() gives its volume for the callout caption. */
public final class AppGroup {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:[.,]\\d+)?");

    public final List<?> meshes;

    /** meshes holds the GlbMesh parts of the element. */
    public AppGroup(List<?> meshes) {
        this.meshes = meshes;
    }

    /**
     * The volume stated in the element properties when there is one, otherwise the volume
     * enclosed by the triangles (approximate). Null when neither gives a positive volume.
     */
    public Quantity summary() {
        boolean concrete = false;
        double stated = 0.0;
        boolean allStated = !meshes.isEmpty();
        double measured = 0.0;
        for (Object item : meshes) {
            GlbMesh mesh = (GlbMesh) item;
            concrete |= isConcrete(mesh);
            double value = statedVolume(mesh.metadata);
            if (value > 0.0) {
                stated += value;
            } else {
                allStated = false;
            }
            measured += meshVolume(mesh);
        }
        if (allStated) return new Quantity(stated, false, concrete);
        if (measured > 0.0 && Math.abs(measured) <= Double.MAX_VALUE) return new Quantity(measured, true, concrete);
        return null;
    }

    private static boolean isConcrete(GlbMesh mesh) {
        if ("concrete".equals(mesh.meshType)) return true;
        String material = mesh.metadata != null ? mesh.metadata.getMaterial().toLowerCase(Locale.ROOT) : "";
        return material.contains("бетон") || material.contains("concrete") || material.contains("beton");
    }

    /** A property the catalog labels as a volume ("Объём", "NetVolume", "Объём бетона", ...). */
    private static double statedVolume(ElementMetadata metadata) {
        if (metadata == null) return 0.0;
        for (Map.Entry<String, String> entry : metadata.getProperties().entrySet()) {
            String label = PropertyExtractor.PROPERTY_LABELS.get(PropertyExtractor.normalizeKey(entry.getKey()));
            if (label == null || !label.startsWith("Объём")) continue;
            Matcher matcher = NUMBER.matcher(entry.getValue());
            if (matcher.find()) {
                double value = Double.parseDouble(matcher.group().replace(',', '.'));
                if (value > 0.0) return value;
            }
        }
        return 0.0;
    }

    /** |Σ signed tetrahedra| over the mesh triangles, with scale then position applied. */
    private static double meshVolume(GlbMesh mesh) {
        int stride = mesh.vertexStride > 0 ? mesh.vertexStride : 3;
        if (mesh.vertexBuffer == null) return 0.0;
        int vertexCount = mesh.vertexBuffer.capacity() / stride;
        double sum = 0.0;
        double[][] v = new double[3][3];
        for (int t = 0; t + 2 < mesh.indexCount; t += 3) {
            for (int corner = 0; corner < 3; corner++) {
                int index = MeshShapeBuilder.indexOf(t + corner, mesh);
                if (index < 0 || index >= vertexCount) return 0.0;
                for (int axis = 0; axis < 3; axis++) {
                    v[corner][axis] = mesh.vertexBuffer.get(index * stride + axis) * mesh.scale[axis] + mesh.position[axis];
                }
            }
            sum += v[0][0] * (v[1][1] * v[2][2] - v[1][2] * v[2][1])
                    - v[0][1] * (v[1][0] * v[2][2] - v[1][2] * v[2][0])
                    + v[0][2] * (v[1][0] * v[2][1] - v[1][1] * v[2][0]);
        }
        return Math.abs(sum / 6.0);
    }
}
