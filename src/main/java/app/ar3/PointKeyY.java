package app.ar3;

public final class PointKeyY extends e6.m_2 {
    /**
     * "getY()J" is a JVM descriptor for a method returning long.
     */
    public static final PointKeyY yProperty =
        new PointKeyY(PointKey.class, "y", "getY()J");

    public PointKeyY(Class cls, String name, String desc) {
        super(cls, name, desc);
    }

    @Override
    public final Object g(Object component) {
        return ((PointKey) component).posY;
    }
}
