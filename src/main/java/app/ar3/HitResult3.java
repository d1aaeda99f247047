/*
 * Pairs a hit with a label that must not be null, with value equality over both fields.
 */
package app.ar3;

public final class HitResult3 {
    public final HitResult2 hit;
    public final String label;
    public HitResult3(HitResult2 hitresult2, String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "label");
        this.hit = hitresult2;
        this.label = str;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HitResult3)) {
            return false;
        }
        HitResult3 hitresult3 = (HitResult3) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.hit, hitresult3.hit) && kotlin.jvm.internal.Intrinsics.areEqual(this.label, hitresult3.label);
    }

    @Override
    public int hashCode() {
        // Unlike equals, hashCode needs a non-null hit.
        return (this.hit.hashCode() * 31) + this.label.hashCode();
    }

    @Override
    public String toString() {
        return "Result(hit=" + this.hit + ", label=" + this.label + ")";
    }
}
