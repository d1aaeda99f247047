package app.ar3;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Page orientation of the PDF frames. The order matches the spinner and menu labels
 * "Авто", "Книжная", "Альбомная".
 */
public enum Orientation {
    AUTO,
    PORTRAIT,
    LANDSCAPE;

    public static final EnumEntries<Orientation> entries = EnumEntriesKt.enumEntries(values());
}
