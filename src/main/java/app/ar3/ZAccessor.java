package app.ar3;

public final class ZAccessor extends e6.m_2 {
    /**
     * Property reference for PointKey's z, read from posZ.
     */
    public static final ZAccessor ZFIELD = new ZAccessor(PointKey.class, "z", "getZ()J");

    @Override
    public final Object g(Object receiver) { return ((PointKey) receiver).posZ; }

    public ZAccessor(Class cls, String string, String string2) { super(cls, string, string2); }
}
