package app.ar3;

/**
 * Property reference to PointKey3.x. g expects a PointKey3 receiver and returns its x boxed as a
 * Long.
 */
public final class XPropertyReference extends e6.m_2 {
    public static final XPropertyReference instance;

    static {
        instance = new XPropertyReference(PointKey3.class, "x", "getX()J");
    }

    public XPropertyReference(Class klass, String name, String signature) {
        super(klass, name, signature);
    }

    @Override
    public final Object g(Object receiver) {
        return Long.valueOf(((PointKey3) receiver).x);
    }
}
