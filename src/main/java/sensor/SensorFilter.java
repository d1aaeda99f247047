package sensor;

/**
 * Last device orientation snapped from the accelerometer: 0 natural, 1 rotated 90°, 2 upside
 * down, 3 rotated -90°, -1 not known yet.
 */
public final class SensorFilter {
    public int current = -1;
}
