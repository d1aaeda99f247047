/*
 * Kotlin property reference to the y field of PointKey3; get casts its argument to PointKey3 and
 * returns y boxed, so any other input throws ClassCastException.
 */
package app.ar3;

public final class CoordinateYReference extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final CoordinateYReference Y_PROPERTY = new CoordinateYReference(PointKey3.class, "y", "getY()J");

    @Override
    public final Object get(Object obj) {
        return ((PointKey3) obj).y;
    }

    public CoordinateYReference(Class owner, String name, String signature) {
        super(owner, name, signature, 0);
    }
}
