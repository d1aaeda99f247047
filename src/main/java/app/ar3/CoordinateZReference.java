package app.ar3;

/**
 * Property reference that reads z from a PointKey3. Z_PROPERTY is the shared instance.
 */
public final class CoordinateZReference extends e6.m_2 {
    public static final CoordinateZReference Z_PROPERTY = new CoordinateZReference(PointKey3.class, "z", "getZ()J");

    @Override
    public final Object g(Object obj) {
        return ((PointKey3) obj).z;
    }

    public CoordinateZReference(Class owner, String name, String signature) {
        super(owner, name, signature);
    }
}
