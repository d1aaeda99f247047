/*
 * A Kotlin property reference for PointKey's y property, whose get simply returns the posY field
 * of the given PointKey.
 */
package app.ar3;

public final class PointKeyY extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final PointKeyY yProperty =
        new PointKeyY(PointKey.class, "y", "getY()J");

    public PointKeyY(Class cls, String name, String desc) {
        super(cls, name, desc, 0);
    }

    @Override
    public final Object get(Object component) {
        return ((PointKey) component).posY;
    }
}
