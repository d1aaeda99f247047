/*
 * Kotlin property reference whose get returns a PointKey's posX. The shared instance X can be
 * passed wherever a property selector is expected.
 */
package app.ar3;

public final class PointXProperty extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final PointXProperty X = new PointXProperty(PointKey.class, "x", "getX()J");

    @Override
    public final Object get(Object obj) {
        return ((PointKey) obj).posX;
    }

    public PointXProperty(Class cls, String str, String str2) {
        super(cls, str, str2, 0);
    }
}
