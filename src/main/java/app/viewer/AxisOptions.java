package app.viewer;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Signed model axes offered in the axes dialog: +X, +Y, +Z, -X, -Y, -Z as ±1..±3. */
public final class AxisOptions {
    public static final List<Integer> ALL = CollectionsKt.listOf(1, 2, 3, -1, -2, -3);

    private AxisOptions() {
    }
}
