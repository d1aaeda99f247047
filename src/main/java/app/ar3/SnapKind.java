package app.ar3;

import java.util.List;

import kotlin.collections.ArraysKt;

/** What a plan point snapped to. */
public enum SnapKind {
    CORNER,
    CENTER,
    MIDPOINT,
    SURFACE;

    /** Every snap kind, in snapping priority order. */
    public static final List<SnapKind> ALL = ArraysKt.asList(values());
}
