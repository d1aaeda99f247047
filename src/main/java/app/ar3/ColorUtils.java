package app.ar3;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.example.bim_inspector.ui.BoundingBox;
import com.example.bim_inspector.ui.SettingsActivity;

import java.util.Locale;

/** Placement maths for the first AR placement, readable type names and the licence prompt. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Translation of the model from an anchor at the camera position: the centre of the model
     * bounds lands {@code distance} metres ahead of the camera on the horizontal plane (at least
     * half the model size away), at camera height, moved by {@code offset} (x to the camera's
     * right, y up, z further ahead).
     */
    public static float[] computePlacement(BoundingBox bounds, float distance, float[] offset, float[] zAxis, float[] xAxis) {
        // Forward is the camera's -Z on the floor plane; looking straight down, it is taken from
        // the camera's right axis instead.
        float forwardX = -zAxis[0];
        float forwardZ = -zAxis[2];
        float length = (float) Math.hypot(forwardX, forwardZ);
        if (length < 1.0E-3f) {
            forwardX = xAxis[2];
            forwardZ = -xAxis[0];
            length = (float) Math.hypot(forwardX, forwardZ);
        }
        if (length < 1.0E-6f) {
            forwardX = 0f;
            forwardZ = -1f;
        } else {
            forwardX /= length;
            forwardZ /= length;
        }
        float rightX = -forwardZ;
        float rightZ = forwardX;
        float ahead = Math.max(distance, bounds.getMaxSize() * 0.5f) + offset[2];
        return new float[]{
                forwardX * ahead + rightX * offset[0] - bounds.getCenterX(),
                offset[1] - bounds.getCenterY(),
                forwardZ * ahead + rightZ * offset[0] - bounds.getCenterZ()
        };
    }

    /**
     * A readable group name from a raw type or layer name: "IfcFlowTerminal" and
     * "flow_terminal" both give "Flow terminal".
     */
    public static String formatTypeName(String raw) {
        String name = raw == null ? "" : raw.trim();
        if (name.regionMatches(true, 0, "ifc", 0, 3) && name.length() > 3) {
            name = name.substring(3);
        }
        if (name.toLowerCase(Locale.ROOT).endsWith("standardcase")) {
            name = name.substring(0, name.length() - "standardcase".length());
        }
        name = name.replaceAll("([\\p{Ll}0-9])(\\p{Lu})", "$1 $2")
                .replace('_', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        if (name.isEmpty()) return "Прочее";
        return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Opens the settings screen, where the licence key is entered. */
    public static void promptLicense(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }
}
