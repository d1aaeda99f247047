package app.ar3;

public final class PositionXAccessor extends e6.m_2 {

    /**
     * Shared accessor for GridKey.x. The signature string describes a getter returning long.
     */
    public static final PositionXAccessor X_PROPERTY = new PositionXAccessor(GridKey.class, "x", "getX()J");

    public PositionXAccessor(Class owner, String name, String signature) {
        super(owner, name, signature);
    }

    @Override
    public final Object g(Object receiver) {
        return ((GridKey) receiver).x;
    }
}
