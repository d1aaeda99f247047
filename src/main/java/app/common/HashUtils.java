package app.common;

/** Small formatting and arithmetic helpers of the AR calibration flow. */
public final class HashUtils {
    private HashUtils() {
    }

    /** The label followed by the count, e.g. "Применить высоту · 3". */
    public static String formatWithCount(String label, int count) {
        return label + count;
    }

    /**
     * (scale − unitScale) × centre + translation: the vertical translation that keeps the model's
     * centre height at centre when its vertical scale goes from scale to unitScale.
     */
    public static float computeHeight(float scale, float unitScale, float centre, float translation) {
        return (scale - unitScale) * centre + translation;
    }
}
