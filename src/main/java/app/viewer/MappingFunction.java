package app.viewer;

import com.example.bim_inspector.ElementMetadata;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import app.ar3.MeasureState;
import app.ar3.PlanGeometry;

/**
 * Maps one argument to a value chosen by ordinal.
 */
public final class MappingFunction implements d6.l_2 {
    public final int ordinal;

    public MappingFunction(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public final Object j(Object p0) {
        switch (ordinal) {
            // Masking with 255 turns a signed byte into 0..255 before formatting, so -1 gives "ff"
            // rather than a negative number.
            case 0: {
                byte value = (byte) p0;
                Byte boxed = Byte.valueOf(value);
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
            // This is the only byte case with uppercase digits: -1 gives "FF".
            case 5: {
                byte value = (byte) p0;
                Byte boxed = Byte.valueOf(value);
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
                e6.j.e(reference, "it");
                // True once the referent has been collected.
                return reference.get() == null;
            }
            case 9: {
                GlbMesh mesh = (GlbMesh) p0;
                e6.j.e(mesh, "it");
                StringBuilder builder = new StringBuilder();
                builder.append(mesh.meshType).append(' ');
                ElementMetadata metadata = mesh.metadata;
                String ifcType = metadata != null ? metadata.getIfcType() : null;
                // Builds "meshType ifcType layerName". A missing ifcType leaves two spaces between
                // the other parts.
                return builder.append((Object) (ifcType == null ? "" : ifcType) + ' ' + mesh.layerName).toString();
            }
            case 10:
                e6.j.e((MeasureState) p0, "it");
                return p5.h_2.a;
            case 11:
                e6.j.e((String) p0, "it");
                return p5.h_2.a;
            case 12:
                e6.j.e((PlanGeometry) p0, "it");
                return p5.h_2.a;
            // Always reports false for any exception.
            case 13:
                e6.j.e((Exception) p0, "it");
                return false;
            default: {
                String line = (String) p0;
                e6.j.e(line, "it");
                // Prefixes the line with a bullet and a space.
                return "\u2022 ".concat(line);
            }
        }
    }
}
