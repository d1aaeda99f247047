package app.ar3;

/**
 * Property reference to PointKey3.x. get expects a PointKey3 receiver and returns its x boxed as a
 * Long.
 */
public final class XPropertyReference extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final XPropertyReference instance;

    static {
        instance = new XPropertyReference(PointKey3.class, "x", "getX()J");
    }

    public XPropertyReference(Class klass, String name, String signature) {
        super(klass, name, signature, 0);
    }

    @Override
    public final Object get(Object receiver) {
        return Long.valueOf(((PointKey3) receiver).x);
    }
}
