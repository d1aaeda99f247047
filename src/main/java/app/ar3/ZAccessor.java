/*
 * Property reference that reads the posZ field of a PointKey, shared through the single instance
 * ZFIELD.
 */
package app.ar3;

public final class ZAccessor extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final ZAccessor ZFIELD = new ZAccessor(PointKey.class, "z", "getZ()J");

    @Override
    public final Object get(Object receiver) { return ((PointKey) receiver).posZ; }

    public ZAccessor(Class cls, String string, String string2) { super(cls, string, string2, 0); }
}
