package app.ar3;

import java.util.List;

/** Type names and quantity summaries for the saved-scene QR sheet. */
public final class JSONUtils {
    private JSONUtils() {
    }

    /**
     * The type part of an element label: a trailing element id (":123456", "[123456]" or
     * "#123456") is dropped and white space is collapsed, so all instances of a type share one
     * name. "Стена:Кирпич 250:341552" gives "Стена:Кирпич 250".
     */
    public static String normalizeTypeName(String label) {
        String name = label == null ? "" : label.trim();
        name = name.replaceAll("\\s*(?::\\s*\\d+|\\[\\d+]|#\\d+)$", "");
        return name.replaceAll("\\s+", " ").trim();
    }

    /** Volume summary of a group's meshes (stated in the properties, else measured); null if none. */
    public static Quantity summarize(List<?> elements) {
        return new AppGroup(elements).summary();
    }
}
