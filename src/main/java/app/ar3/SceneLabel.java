/*
 * Value holder for a labelled scene point: index, point coordinates, name, panel, member set and
 * optional category, plus mutable drag and cached state. equals, hashCode and toString use only
 * the six constructor values, so dragHolder and cachedValue never affect equality or printing.
 */
package app.ar3;

import android.widget.LinearLayout;

import app.ar2.ArTools;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.Set;

public final class SceneLabel {

    public final int index;

    public final float[] point;

    public final String name;

    public final LinearLayout panel;

    public final Set members;

    public final String category;

    public final ArTools dragHolder;

    public float cachedValue;

    public SceneLabel(int index, float[] point, String name, LinearLayout panel, Set members, String category) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.index = index;
        this.point = point;
        this.name = name;
        this.panel = panel;
        this.members = members;
        this.category = category;
        // Each label gets its own ArTools holder, whose target starts as a DragState with null,
        // NaN positions, zero and 0L.
        ArTools holder = new ArTools(13, false);
        holder.target = new DragState(null, Float.NaN, Float.NaN, 0.0f, 0L);
        this.dragHolder = holder;
        // cachedValue starts as NaN, and NaN compares unequal to every float, itself included.
        this.cachedValue = Float.NaN;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SceneLabel)) {
            return false;
        }
        SceneLabel sceneLabel = (SceneLabel) obj;
        // category may be null, and areEqual treats two nulls as equal.
        if (this.index != sceneLabel.index || !Intrinsics.areEqual(this.point, sceneLabel.point) || !Intrinsics.areEqual(this.name, sceneLabel.name) || !Intrinsics.areEqual(this.panel, sceneLabel.panel) || !Intrinsics.areEqual(this.members, sceneLabel.members) || !Intrinsics.areEqual(this.category, sceneLabel.category)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = this.members.hashCode();
        // Combines index, point contents, name, panel and members in that order with factor 31,
        // then adds the category hash, or 0 when category is null. panel and members must be
        // non-null here.
        int hashCode2 = (((this.panel.hashCode() + (((Integer.hashCode(this.index) * 31 + Arrays.hashCode(this.point)) * 31 + this.name.hashCode()) * 31)) * 31) + hashCode) * 31;
        String str = this.category;
        return hashCode2 + (str == null ? 0 : str.hashCode());
    }

    /**
     * The point prints by contents through Arrays.toString, e.g. point=[1.0, 2.0, 0.5].
     */
    public final String toString() {
        int index = this.index;
        float[] point = this.point;
        String name = this.name;
        Object panel = this.panel;
        Set members = this.members;
        String category = this.category;
        StringBuilder sb = new StringBuilder("Label(index=");
        sb.append(index);
        sb.append(", point=");
        sb.append(Arrays.toString(point)).append(", name=");
        sb.append(name);
        sb.append(", panel=");
        sb.append(panel);
        sb.append(", members=");
        sb.append(members);
        sb.append(", category=");
        sb.append(category);
        sb.append(')');
        return sb.toString();
    }
}
