package app.ar3;

public final class PositionXAccessor extends kotlin.jvm.internal.PropertyReference1Impl {

    /**
     * Shared accessor for GridKey.cellX. The signature string describes a getter returning long.
     */
    public static final PositionXAccessor X_PROPERTY = new PositionXAccessor(GridKey.class, "x", "getX()J");

    public PositionXAccessor(Class owner, String name, String signature) {
        super(owner, name, signature, 0);
    }

    @Override
    public final Object get(Object receiver) {
        return ((GridKey) receiver).cellX;
    }
}
