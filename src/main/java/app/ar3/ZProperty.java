package app.ar3;

import kotlin.jvm.internal.PropertyReference1Impl;

public final class ZProperty extends PropertyReference1Impl {
    /**
     * Shared property reference for GridKey.cellZ. The signature "getZ()J" denotes a long
     * return, and get boxes the field into a Long.
     */
    public static final ZProperty INSTANCE = new ZProperty(GridKey.class, "z", "getZ()J");

    public ZProperty(Class cls, String name, String signature) {
        super(cls, name, signature, 0);
    }

    @Override
    public final Object get(Object obj) {
        return Long.valueOf(((GridKey) obj).cellZ);
    }
}
