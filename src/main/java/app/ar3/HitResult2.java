/*
 * Bundles the outcome of a hit test and offers a masked copy plus equals, hashCode and toString
 * over all six fields. The arrays are stored as given, not cloned.
 */
package app.ar3;

import java.util.Arrays;
import java.util.Objects;

/**
 * Результат hit-теста: точка [point], вид [kind], признак прилипания,
 * сегмент [segment], признак сечения и [snapKind].
 */
public final class HitResult2 {
        public final float[] point;
        public final String kind;
        public final boolean snapped;
        public final float[] segment;
        public final boolean section;


        public final SnapKind snapKind;

        public HitResult2(float[] point, String kind, boolean snapped,
                          float[] segment, boolean section, SnapKind snapKind) {
            this.point = point;
            this.kind = kind;
            this.snapped = snapped;
            this.segment = segment;
            this.section = section;
            this.snapKind = snapKind;
        }

        /**
         * The point is always replaced by p. Bit 8 of mask keeps src.segment, otherwise s is used;
         * bit 4 keeps src.snapped, otherwise snapped is forced to true. With mask 12 only the
         * point changes. With mask 0, segment becomes s and snapped becomes true. kind, section
         * and snapKind are always copied.
         */
        public static HitResult2 copy(HitResult2 src, float[] p, float[] s, int mask) {
            float[] newS = ((mask & 8) != 0) ? src.segment : s;
            return new HitResult2(p, src.kind, ((mask & 4) != 0) ? src.snapped : true, newS, src.section, src.snapKind);
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof HitResult2)) return false;
            HitResult2 s = (HitResult2) o;
            if (!Objects.equals(point, s.point)) return false;
            if (!Objects.equals(kind, s.kind)) return false;
            if (snapped != s.snapped) return false;
            if (!Objects.equals(segment, s.segment)) return false;
            if (section != s.section) return false;
            return snapKind == s.snapKind;
        }

        @Override public int hashCode() {
            // Arrays are hashed by content. kind must be non-null here, while a null segment or
            // snapKind contributes 0.
            int r = Arrays.hashCode(point);
            r = 31 * r + kind.hashCode();
            r = 31 * r + (snapped ? 1231 : 1237);
            r = 31 * r + (segment != null ? Arrays.hashCode(segment) : 0);
            r = 31 * r + (section ? 1231 : 1237);
            r = 31 * r + (snapKind != null ? snapKind.hashCode() : 0);
            return r;
        }

        @Override public String toString() {
            // Both arrays are printed by content, for example Hit(point=[1.0, 2.0, 3.0], ...).
            StringBuilder sb = new StringBuilder("Hit(");
            sb.append("point=");
            sb.append(Arrays.toString(point)).append(", ");
            sb.append("kind=").append(kind).append(", ");
            sb.append("snapped=").append(snapped).append(", ");
            sb.append("segment=");
            sb.append(Arrays.toString(segment)).append(", ");
            sb.append("section=").append(section).append(", ");
            sb.append("snapKind=").append(snapKind).append(')');
            return sb.toString();
        }

    }
