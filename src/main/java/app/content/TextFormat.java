package app.content;

import java.util.Locale;

public final class TextFormat {
    private TextFormat() {
    }

    /** One decimal at most, without a trailing ".0": 40 → "40", 42.46 → "42.5". */
    public static String formatFloat(float value) {
        float rounded = Math.round(value * 10f) / 10f;
        if (rounded == (float) Math.rint(rounded)) {
            return String.valueOf((long) Math.rint(rounded));
        }
        return String.format(Locale.ROOT, "%.1f", rounded);
    }
}
