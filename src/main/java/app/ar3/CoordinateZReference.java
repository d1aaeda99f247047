/*
 * Kotlin property reference to the z field of PointKey3; get casts its argument to PointKey3 and
 * returns z boxed, so any other input throws ClassCastException.
 */
package app.ar3;

public final class CoordinateZReference extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final CoordinateZReference Z_PROPERTY = new CoordinateZReference(PointKey3.class, "z", "getZ()J");

    @Override
    public final Object get(Object obj) {
        return ((PointKey3) obj).z;
    }

    public CoordinateZReference(Class owner, String name, String signature) {
        super(owner, name, signature, 0);
    }
}
