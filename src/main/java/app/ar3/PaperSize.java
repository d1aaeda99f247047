package app.ar3;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * PDF paper sizes, portrait dimensions in millimetres. At most 10 constants: the frame popup menu
 * gives them item ids 10..19.
 */
public enum PaperSize {
    A5(148, 210),
    A4(210, 297),
    A3(297, 420);

    public static final EnumEntries<PaperSize> entries = EnumEntriesKt.enumEntries(values());

    public final int widthMm;
    public final int heightMm;

    PaperSize(int widthMm, int heightMm) {
        this.widthMm = widthMm;
        this.heightMm = heightMm;
    }
}
