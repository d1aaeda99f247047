package app.ar3;

import app.lang.PropertyRef;

public final class ZProperty extends PropertyRef {
    /**
     * Shared property reference for PositionHolder.z. The signature "getZ()J" denotes a long
     * return, and getValue boxes the field into a Long.
     */
    public static final ZProperty INSTANCE = new ZProperty(PositionHolder.class, "z", "getZ()J");

    public ZProperty(Class cls, String name, String signature) {
        super(cls, name, signature);
    }

    @Override
    public final Object getValue(Object obj) {
        return Long.valueOf(((PositionHolder) obj).z);
    }
}
