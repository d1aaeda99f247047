package app.ar3;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** How the 2D plan draws the model. */
public enum DisplayMode {
    WIREFRAME("Линии"),
    COLORS("Цвет"),
    TEXTURES("Текстуры");

    public static final EnumEntries<DisplayMode> entries = EnumEntriesKt.enumEntries(values());

    public final String label;

    DisplayMode(String label) {
        this.label = label;
    }
}
