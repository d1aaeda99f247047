/*
 * Turns accelerometer readings into one of four snapped screen orientations and, when the
 * orientation changes, pushes the new angle to the activity and its panels. The snapped value is
 * kept in the activity's cameraConfig.current, and nothing beyond that happens unless it changes.
 * On a change, screenRotation is set, an ActivityUiTask with code 2 is posted to the UI thread,
 * and the angle is stored in ArPanel.panelsByOwner. openPanels is then pruned, and each live panel
 * owned by this activity, plus the scan controller if present, is rotated and laid out.
 */
package app.ar3;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.example.bim_inspector.ui.ARPlacementActivity;
import functions.ListPredicate;
import sensor.SensorFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class RotationSensorListener implements SensorEventListener {

    public final ARPlacementActivity activity;

    public RotationSensorListener(ARPlacementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any other sensor type are ignored.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        Float next = null;
        View surfaceView = activity.glSurfaceView;
        Display display = surfaceView.getDisplay();
        // A view without a display is treated as ROTATION_0; getRotation returns the number of
        // quarter turns, from 0 to 3.
        int displayRotation = display != null ? display.getRotation() : Surface.ROTATION_0;
        SensorFilter filter = activity.cameraConfig;
        float x = event.values[0];
        float y = event.values[1];
        // Only finite readings with enough tilt change the orientation
        if (Math.abs(x) <= Float.MAX_VALUE && Math.abs(y) <= Float.MAX_VALUE
                && !((float) Math.sqrt(y * y + x * x) < 3.0f)) {
            // The reading's angle in degrees, minus the display rotation, is wrapped into
            // -180..180. Example: x 9.8, y 0 and rotation 0 give 90, which snaps to 1. Adding 540
            // keeps the left operand non-negative, so the remainder never goes negative.
            float tilt = ((float) Math.toDegrees(Math.atan2(x, y)) - displayRotation * 90.0f + 540.0f) % 360.0f - 180.0f;
            int orientation;
            // Each orientation snaps within 25 degrees of 0, 90, 180 or -90, leaving 40-degree
            // gaps between them.
            if (tilt > -25.0f && tilt < 25.0f) {
                orientation = 0;
            } else if (tilt >= 65.0f && tilt < 115.0f) {
                orientation = 1;
            } else if (tilt >= 155.0f || tilt < -155.0f) {
                orientation = 2;
            } else if (tilt <= -65.0f && tilt > -115.0f) {
                orientation = 3;
            } else {
                // Between the snap ranges the current orientation is kept
                orientation = filter.current;
            }
            // A current value of -1 carried through the gap branch is never stored as a new
            // orientation.
            if (orientation != -1 && orientation != filter.current) {
                filter.current = orientation;
                // Orientations 1, 2 and 3 map to 90, 180 and -90 degrees, and 0 maps to 0.
                next = switch (orientation) {
                    case 1 -> 90f;
                    case 2 -> 180f;
                    case 3 -> -90f;
                    default -> 0f;
                };
            }
        }

        if (next == null) return;

        float angle = next;
        activity.screenRotation = angle;
        activity.runOnUiThread(new ActivityUiTask(activity, angle, 2));
        // The latest angle is stored per activity in a static map shared by all panels.
        ArPanel.panelsByOwner.put(activity, angle);
        ArrayList allPanels = ArPanel.openPanels;
        // ListPredicate(8) prunes openPanels before the weak references are read; references
        // already cleared are skipped below.
        CollectionsKt.removeAll(allPanels, new ListPredicate(8));
        ArrayList<ArPanel> livePanels = new ArrayList<>();
        int total = allPanels.size();
        for (int index = 0; index < total; index++) {
            ArPanel livePanel = (ArPanel) ((WeakReference) allPanels.get(index)).get();
            if (livePanel != null) {
                livePanels.add(livePanel);
            }
        }
        ArrayList<ArPanel> activityPanels = new ArrayList<>();
        int liveCount = livePanels.size();
        for (int index = 0; index < liveCount; index++) {
            ArPanel livePanel = livePanels.get(index);
            // Only panels whose owner is this activity are rotated.
            if (livePanel.owner == activity) {
                activityPanels.add(livePanel);
            }
        }
        int i = 0;
        int size = activityPanels.size();
        while (i < size) {
            ArPanel panel = activityPanels.get(i);
            i++;
            // The new angle is set before requestLayout so the next layout pass uses it.
            panel.rotatedView.setAngle(angle);
            panel.rotatedView.requestLayout();
        }
        PlacementSavePanel panel = activity.scanController;
        // The scan controller may be null, in which case it is skipped.
        if (panel != null) {
            panel.setRotation(angle);
            panel.layoutPanel();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
