/*
 * Immutable snapshot of what one frame of the plan view draws. It holds the view, display mode,
 * markers, camera and direction arrays, cursor, snap state and section mesh. Equality, hashing and
 * the text form all walk the fourteen fields in the same order. Only mode and markers must be
 * non-null; each other field may be null and hashes as 0 then. Array fields are compared with
 * Intrinsics.areEqual, which for arrays is identity. Two states built from different array
 * instances with the same contents are therefore unequal, although their hash codes match.
 */
package app.ar3;

import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class PlanFrameState {
	public final float[] camera;
	public final float[] direction;
	public final float[] selected;
	public final List markers;
	public final PlanSectionMesh section;
	public final boolean magnifying;
	public final boolean snapLocked;
	public final Pair indicator;
	public final Pair handle;
	public final Pair cursor;
	public final MeasureState view;
	public final DisplayMode mode;
	public final SnapKind snapKind;
	public final float[] snapSegment;

	public PlanFrameState(MeasureState view, DisplayMode mode, List markers,
						  float[] camera, float[] direction, float[] selected,
						  Pair cursor, boolean magnifying, boolean snapLocked,
						  Pair indicator, PlanSectionMesh section,
						  SnapKind snapKind, Pair handle, float[] snapSegment) {
		// Both checks throw before any field is set, so hashCode can call mode.hashCode() and
		// markers.hashCode() without null guards.
		Intrinsics.checkNotNullParameter(mode, "mode");
		Intrinsics.checkNotNullParameter(markers, "markers");
		this.view = view;
		this.mode = mode;
		this.markers = markers;
		this.camera = camera;
		this.direction = direction;
		this.selected = selected;
		this.cursor = cursor;
		this.magnifying = magnifying;
		this.snapLocked = snapLocked;
		this.indicator = indicator;
		this.section = section;
		this.snapKind = snapKind;
		this.handle = handle;
		this.snapSegment = snapSegment;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof PlanFrameState)) return false;
		PlanFrameState that = (PlanFrameState) other;
		if (!Intrinsics.areEqual(this.view, that.view)) return false;
		// Enums compare by identity, so != is enough here and for snapKind.
		if (this.mode != that.mode) return false;
		if (!Intrinsics.areEqual(this.markers, that.markers)) return false;
		if (!Intrinsics.areEqual(this.camera, that.camera)) return false;
		if (!Intrinsics.areEqual(this.direction, that.direction)) return false;
		if (!Intrinsics.areEqual(this.selected, that.selected)) return false;
		if (!Intrinsics.areEqual(this.cursor, that.cursor)) return false;
		if (this.magnifying != that.magnifying) return false;
		if (this.snapLocked != that.snapLocked) return false;
		if (!Intrinsics.areEqual(this.indicator, that.indicator)) return false;
		if (!Intrinsics.areEqual(this.section, that.section)) return false;
		if (this.snapKind != that.snapKind) return false;
		if (!Intrinsics.areEqual(this.handle, that.handle)) return false;
		if (!Intrinsics.areEqual(this.snapSegment, that.snapSegment)) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		int result = (this.view == null ? 0 : this.view.hashCode()) * 31;
		result = (this.mode.hashCode() + result) * 31;
		result = (this.markers.hashCode() + result) * 31;
		// Arrays.hashCode hashes the contents, so equal contents give equal hashes even when the
		// arrays differ.
		result = (result + (this.camera == null ? 0 : Arrays.hashCode(this.camera))) * 31;
		result = (result + (this.direction == null ? 0 : Arrays.hashCode(this.direction))) * 31;
		result = (result + (this.selected == null ? 0 : Arrays.hashCode(this.selected))) * 31;
		// Cursor and both flags are folded in one statement. Boolean.hashCode gives 1231 for true
		// and 1237 for false.
		result = ((((result + (this.cursor == null ? 0 : this.cursor.hashCode())) * 31
				+ Boolean.hashCode(this.magnifying)) * 31) + Boolean.hashCode(this.snapLocked)) * 31;
		result = (result + (this.indicator == null ? 0 : this.indicator.hashCode())) * 31;
		result = (result + (this.section == null ? 0 : this.section.hashCode())) * 31;
		result = (result + (this.snapKind == null ? 0 : this.snapKind.hashCode())) * 31;
		result = (result + (this.handle == null ? 0 : this.handle.hashCode())) * 31;
		// The last field is added without a final multiply by 31, ending the chain.
		return result + (this.snapSegment == null ? 0 : Arrays.hashCode(this.snapSegment));
	}

	@Override
	public final String toString() {
		// The text begins with PlanGlFrame(, not the class name.
		StringBuilder sb = new StringBuilder("PlanGlFrame(view=").append(this.view);
		sb.append(", mode=").append(this.mode);
		sb.append(", markers=").append(this.markers);
		sb.append(", camera=");
		// Each array is followed by the label of the field after it, so the labels stay in step
		// with their values.
		sb.append(Arrays.toString(this.camera)).append(", direction=");
		// Arrays.toString prints null for a missing array instead of throwing.
		sb.append(Arrays.toString(this.direction)).append(", selected=");
		sb.append(Arrays.toString(this.selected)).append(", cursor=");
		sb.append(this.cursor).append(", magnifying=").append(this.magnifying);
		sb.append(", snapLocked=").append(this.snapLocked);
		sb.append(", indicator=").append(this.indicator);
		sb.append(", section=").append(this.section);
		sb.append(", snapKind=").append(this.snapKind);
		sb.append(", handle=").append(this.handle);
		sb.append(", snapSegment=").append(Arrays.toString(this.snapSegment));
		sb.append(')');
		return sb.toString();
	}
}
