/*
 * Immutable value holding a string id and an x, y, z float position, with value equality, hashing
 * and a readable text form.
 */
package app.ar3;

public final class Marker2 {
    public final String id;
    public final float x;
    public final float y;
    public final float z;

    public Marker2(String id, float x, float y, float z) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Compares ids with a null-tolerant equality check and each coordinate with Float.compare, so
     * NaN equals NaN while 0.0f and -0.0f are unequal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Marker2)) {
            return false;
        }
        Marker2 measured = (Marker2) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, measured.id) || Float.compare(this.x, measured.x) != 0 || Float.compare(this.y, measured.y) != 0 || Float.compare(this.z, measured.z) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Combines the parts as ((id*31 + x)*31 + y)*31 + z. The id's hashCode is called directly, so
     * a null id throws NullPointerException here.
     */
    @Override
    public final int hashCode() {
        return Float.hashCode(this.z) + ((Float.hashCode(this.y) + ((Float.hashCode(this.x) + (this.id.hashCode() * 31)) * 31)) * 31);
    }

    /**
     * The text form starts with "Marker(" rather than the class name.
     */
    @Override
    public final String toString() {
        return "Marker(id=" + this.id + ", x=" + this.x + ", y=" + this.y + ", z=" + this.z + ")";
    }
}
