/*
 * A single Comparator type whose ordering is picked by kind: 12 numbered cases plus a default,
 * each for a different element type. Each case casts both arguments to its own type, so a sorter
 * may only sort values of the type its kind expects. ComparisonsKt.compareValues orders null
 * before non-null. Kinds 0, 4, 5 and 6 pass the arguments in swapped order, which gives descending
 * order.
 */
package app.ar3;

import android.view.View;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ColorSorter implements Comparator {
    /**
     * Which comparison compare uses. 0 to 11 pick a case, and any other value compares MeshPart by
     * vbo.
     */
    public final int kind;

    public ColorSorter(int i) {
        this.kind = i;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Descending by visibility: labels whose "element_details_scroll" view exists and
                // is visible come before the others.
                View viewFindViewWithTag = ((SceneLabel) obj2).panel.findViewWithTag("element_details_scroll");
                Boolean boolValueOf = viewFindViewWithTag != null && viewFindViewWithTag.getVisibility() == 0;
                View viewFindViewWithTag2 = ((SceneLabel) obj).panel.findViewWithTag("element_details_scroll");
                return ComparisonsKt.compareValues(boolValueOf, viewFindViewWithTag2 != null && viewFindViewWithTag2.getVisibility() == 0);
            case 1:
                // Entries whose key contains "net" or the other substring, ignoring case, get rank
                // 0 and come first. All other entries get rank 1.
                return ComparisonsKt.compareValues(Integer.valueOf((StringsKt.contains((CharSequence) ((Map.Entry) obj).getKey(), "net", true) || StringsKt.contains((CharSequence) ((Map.Entry) obj).getKey(), "бетон", true)) ? 0 : 1), Integer.valueOf((StringsKt.contains((CharSequence) ((Map.Entry) obj2).getKey(), "net", true) || StringsKt.contains((CharSequence) ((Map.Entry) obj2).getKey(), "бетон", true)) ? 0 : 1));
            case 2:
                List list = (List) obj;
                Intrinsics.checkNotNull(list);
                // Lists are ordered by their last element, lowercased with Locale.ROOT. Example:
                // ["x","Wall"] and ["y","door"] compare as "wall" and "door", so the second comes
                // first. An empty list makes last throw.
                String strLowerCase = ((String) CollectionsKt.last(list)).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(strLowerCase, "toLowerCase(...)");
                List list2 = (List) obj2;
                Intrinsics.checkNotNull(list2);
                String strLowerCase2 = ((String) CollectionsKt.last(list2)).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(strLowerCase2, "toLowerCase(...)");
                return ComparisonsKt.compareValues(strLowerCase, strLowerCase2);
            case 3:
                // Ascending by the volume of the bounding array held in each pair's second value.
                return ComparisonsKt.compareValues(ElementSpatialIndex.volume((double[]) ((Pair) obj).getSecond()), ElementSpatialIndex.volume((double[]) ((Pair) obj2).getSecond()));
            case 4:
                // Descending by the Long value, so the largest counts come first.
                return ComparisonsKt.compareValues((Long) ((Map.Entry) obj2).getValue(), (Long) ((Map.Entry) obj).getValue());
            case 5:
                return ComparisonsKt.compareValues(((PlacementSample) obj2).weight, ((PlacementSample) obj).weight);
            case 6:
                return ComparisonsKt.compareValues(((ValueBuffer) obj2).flag, ((ValueBuffer) obj).flag);
            case 7:
                return ComparisonsKt.compareValues((Comparable) ((Pair) obj).getSecond(), (Comparable) ((Pair) obj2).getSecond());
            case 8:
                return ComparisonsKt.compareValues((Comparable) ((Triple) obj).getSecond(), (Comparable) ((Triple) obj2).getSecond());
            case 9:
                // File names are compared case-sensitively, so "B.txt" sorts before "a.txt".
                return ComparisonsKt.compareValues(((File) obj).getName(), ((File) obj2).getName());
            case 10:
                return ComparisonsKt.compareValues((Float) ((Pair) obj).getSecond(), (Float) ((Pair) obj2).getSecond());
            case 11:
                return ComparisonsKt.compareValues(((MaterialBatch) obj).key, ((MaterialBatch) obj2).key);
            default:
                // Any kind outside 0 to 11 falls here.
                return ComparisonsKt.compareValues(((MeshPart) obj).vbo, ((MeshPart) obj2).vbo);
        }
    }

    // Always compares by element volume (kind 3).
    public ColorSorter(ElementSpatialIndex elementSpatialIndex) {
        this.kind = 3;
    }
}
