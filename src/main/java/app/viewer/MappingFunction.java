/*
 * Selects one small Function1 conversion by ordinal, fixed when the object is created. Ordinals 0
 * to 7 format one byte as two hex digits, lowercase except ordinal 5, which uses uppercase.
 * Ordinal 8 tests whether a weak reference has been cleared, and 9 builds a text label for a mesh.
 * Ordinals 10 to 12 only check that the argument is non-null and return Unit, and 13 returns false
 * for any non-null exception. Every other ordinal prefixes a line with a bullet and a space.
 */
package app.viewer;

import com.example.bim_inspector.ElementMetadata;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import app.ar3.MeasureState;
import app.ar3.PlanGeometry;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MappingFunction implements Function1 {
    public final int ordinal;

    public MappingFunction(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (ordinal) {
            case 0: {
                // The Object argument is cast to Byte and unboxed, so passing anything other than
                // a Byte throws ClassCastException.
                byte value = (byte) p0;
                Byte boxed = Byte.valueOf(value);
                // The & 255 masks away sign extension: the byte 0x0A becomes "0a", and the byte -1
                // becomes 255, printed as "ff" rather than a negative value.
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(boxed.byteValue() & 255)}, 1));
            }
            case 1: {
                byte value = (byte) p0;
                Byte boxed = Byte.valueOf(value);
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(boxed.byteValue() & 255)}, 1));
            }
            case 2: {
                byte value = (byte) p0;
                Byte boxed = Byte.valueOf(value);
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(boxed.byteValue() & 255)}, 1));
            }
            case 3: {
                byte value = (byte) p0;
                Byte boxed = Byte.valueOf(value);
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(boxed.byteValue() & 255)}, 1));
            }
            case 4: {
                byte value = (byte) p0;
                Byte boxed = Byte.valueOf(value);
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(boxed.byteValue() & 255)}, 1));
            }
            case 5: {
                byte value = (byte) p0;
                Byte boxed = Byte.valueOf(value);
                // Ordinal 5 uses %02X, so the byte -1 prints as "FF".
                return String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(boxed.byteValue() & 255)}, 1));
            }
            case 6: {
                byte value = (byte) p0;
                Byte boxed = Byte.valueOf(value);
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(boxed.byteValue() & 255)}, 1));
            }
            case 7: {
                byte value = (byte) p0;
                Byte boxed = Byte.valueOf(value);
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(boxed.byteValue() & 255)}, 1));
            }
            case 8: {
                Reference reference = (WeakReference) p0;
                Intrinsics.checkNotNullParameter(reference, "it");
                // Answers true once the referent has been collected, so it can serve as a filter
                // that drops dead references.
                return reference.get() == null;
            }
            case 9: {
                GlbMesh mesh = (GlbMesh) p0;
                Intrinsics.checkNotNullParameter(mesh, "it");
                StringBuilder builder = new StringBuilder();
                builder.append(mesh.meshType).append(' ');
                ElementMetadata metadata = mesh.metadata;
                String ifcType = metadata != null ? metadata.getIfcType() : null;
                // The label joins meshType, the IFC type and layerName with single spaces. When
                // the metadata or its IFC type is null, an empty string takes its place, which
                // leaves two spaces in a row between meshType and layerName.
                return builder.append((ifcType == null ? "" : ifcType) + ' ' + mesh.layerName).toString();
            }
            case 10:
                Intrinsics.checkNotNullParameter((MeasureState) p0, "it");
                return Unit.INSTANCE;
            case 11:
                Intrinsics.checkNotNullParameter((String) p0, "it");
                return Unit.INSTANCE;
            case 12:
                Intrinsics.checkNotNullParameter((PlanGeometry) p0, "it");
                return Unit.INSTANCE;
            case 13:
                // The null check throws for a null argument; any other exception yields false.
                Intrinsics.checkNotNullParameter((Exception) p0, "it");
                return false;
            default: {
                String line = (String) p0;
                Intrinsics.checkNotNullParameter(line, "it");
                // Example: "door" becomes the bullet, a space and "door".
                return "\u2022 ".concat(line);
            }
        }
    }
}
