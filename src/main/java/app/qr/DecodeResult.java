/*
 * Immutable value holding the outcome of one QR decode attempt: the frame generation and time, the
 * camera pose, and the marker data or a user hint. QrDecodeTask builds one per attempt, filling
 * either the parsed marker with its unit ray, scan region, source coordinates and coordinate
 * system, or only a hint message. A defaults bitmask passed to the constructor decides which
 * arguments fall back to null, false or MODEL. toString, hashCode and equals each cover all ten
 * fields in declaration order.
 */
package app.qr;

import com.google.ar.core.Pose;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class DecodeResult {
    public final int generation;
    public final long time;
    public final Pose camera;
    public final QrMarker marker;
    public final float[] ray;
    public final String message;
    public final boolean perspectiveCorrected;
    public final QrScanRegion region;
    public final float[] sourceCoordinates;
    public final ModelType coordinateSystem;

    // Each set bit of defaults replaces the matching argument with its default value.
    public DecodeResult(int generation, long time, Pose camera, QrMarker marker, float[] ray, String message, boolean perspectiveCorrected, QrScanRegion region, float[] sourceCoordinates, ModelType coordinateSystem, int defaults) {
        // Bit values: 0x8 marker, 0x10 ray, 0x20 message, 0x40 perspectiveCorrected, 0x80 region,
        // 0x100 sourceCoordinates, 0x200 coordinateSystem (default MODEL); generation, time and
        // camera have no bit. Example: 984 is 0x200+0x100+0x80+0x40+0x10+0x8, which keeps only the
        // message, while 32 clears only the message.
        ModelType coordinateSystemOrDefault = (defaults & 0x200) != 0 ? ModelType.MODEL : coordinateSystem;
        // camera is the only reference argument checked here; a null throws before any field is
        // assigned.
        Intrinsics.checkNotNullParameter(camera, "camera");
        QrMarker markerOrDefault = (defaults & 0x8) != 0 ? null : marker;
        float[] rayOrDefault = (defaults & 0x10) != 0 ? null : ray;
        String messageOrDefault = (defaults & 0x20) != 0 ? null : message;
        boolean perspectiveCorrectedOrDefault = (defaults & 0x40) != 0 ? false : perspectiveCorrected;
        QrScanRegion regionOrDefault = (defaults & 0x80) != 0 ? null : region;
        float[] sourceCoordinatesOrDefault = (defaults & 0x100) != 0 ? null : sourceCoordinates;
        this.generation = generation;
        this.time = time;
        this.camera = camera;
        this.marker = markerOrDefault;
        this.ray = rayOrDefault;
        this.message = messageOrDefault;
        this.perspectiveCorrected = perspectiveCorrectedOrDefault;
        this.region = regionOrDefault;
        this.sourceCoordinates = sourceCoordinatesOrDefault;
        this.coordinateSystem = coordinateSystemOrDefault;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Decoded(generation=");
        builder.append(this.generation);
        builder.append(", time=");
        builder.append(this.time);
        builder.append(", camera=");
        builder.append(this.camera);
        builder.append(", marker=");
        builder.append(this.marker);
        builder.append(", ray=");
        // Arrays.toString prints the array contents, or "null" when the array is null.
        builder.append(Arrays.toString(this.ray)).append(", message=");
        builder.append(this.message);
        builder.append(", perspectiveCorrected=");
        builder.append(this.perspectiveCorrected);
        builder.append(", region=");
        builder.append(this.region);
        builder.append(", sourceCoordinates=");
        builder.append(Arrays.toString(this.sourceCoordinates)).append(", coordinateSystem=");
        return builder.append(this.coordinateSystem).append(')').toString();
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier fold over the fields in declaration order; null references add 0
        // and the float arrays are hashed by content through Arrays.hashCode.
        int result = Integer.hashCode(this.generation) * 31;
        result = (result + Long.hashCode(this.time)) * 31;
        result = (this.camera.hashCode() + result) * 31;
        result = (result + (this.marker == null ? 0 : this.marker.hashCode())) * 31;
        result = (result + (this.ray == null ? 0 : Arrays.hashCode(this.ray))) * 31;
        // message and perspectiveCorrected are folded in a single step, each still followed by its
        // own multiply by 31.
        result = ((result + (this.message == null ? 0 : this.message.hashCode())) * 31 + Boolean.hashCode(this.perspectiveCorrected)) * 31;
        result = (result + (this.region == null ? 0 : this.region.hashCode())) * 31;
        result = (result + (this.sourceCoordinates == null ? 0 : Arrays.hashCode(this.sourceCoordinates))) * 31;
        return this.coordinateSystem.hashCode() + result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DecodeResult)) return false;
        DecodeResult that = (DecodeResult) other;
        if (!(this.generation == that.generation)) return false;
        if (!(this.time == that.time)) return false;
        if (!Intrinsics.areEqual(this.camera, that.camera)) return false;
        if (!Intrinsics.areEqual(this.marker, that.marker)) return false;
        // Intrinsics.areEqual falls back to Object.equals, which for arrays is identity, so ray
        // and sourceCoordinates match only when both are null or are the same array instance.
        if (!Intrinsics.areEqual(this.ray, that.ray)) return false;
        if (!Intrinsics.areEqual(this.message, that.message)) return false;
        if (!(this.perspectiveCorrected == that.perspectiveCorrected)) return false;
        if (!Intrinsics.areEqual(this.region, that.region)) return false;
        if (!Intrinsics.areEqual(this.sourceCoordinates, that.sourceCoordinates)) return false;
        if (!(this.coordinateSystem == that.coordinateSystem)) return false;
        return true;
    }
}
