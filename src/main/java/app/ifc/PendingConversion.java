/*
 * Immutable record of one tracked conversion result: id, name, expiry, readiness, bytes received,
 * local path if saved, and an acknowledged flag. copy builds a changed instance from a bit mask.
 * equals, hashCode and toString all cover the same seven fields in declaration order.
 */
package app.ifc;

import kotlin.jvm.internal.Intrinsics;

public final class PendingConversion {
    public final String id;
    public final String name;
    public final long expiresAt;
    public final boolean ready;
    public final long receivedBytes;
    /**
     * Null when no local copy exists. It is the only field that hashCode treats as nullable.
     */
    public final String localPath;
    public final boolean acknowledged;

    public PendingConversion(String id, String name, long expiresAt, boolean ready, long receivedBytes, String localPath, boolean acknowledged) {
        this.id = id;
        this.name = name;
        this.expiresAt = expiresAt;
        this.ready = ready;
        this.receivedBytes = receivedBytes;
        this.localPath = localPath;
        this.acknowledged = acknowledged;
    }

    // Установленный бит mask оставляет поле исходного объекта; иначе берётся аргумент, а ready и acknowledged становятся true.
    static public PendingConversion copy(PendingConversion pendingConversion, long expiresAt, long receivedBytes, String localPath, int mask) {
        // id and name are always carried over. Example: mask 95 sets bits 4, 8, 16 and 64, so
        // expiresAt, ready, receivedBytes and acknowledged come from the source and only localPath
        // takes the argument.
        String id = pendingConversion.id;
        String name = pendingConversion.name;
        if ((mask & 4) != 0) expiresAt = pendingConversion.expiresAt;
        boolean ready = (mask & 8) != 0 ? pendingConversion.ready : true;
        if ((mask & 16) != 0) receivedBytes = pendingConversion.receivedBytes;
        if ((mask & 32) != 0) localPath = pendingConversion.localPath;
        boolean acknowledged = (mask & 64) != 0 ? pendingConversion.acknowledged : true;
        return new PendingConversion(id, name, expiresAt, ready, receivedBytes, localPath, acknowledged);
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof PendingConversion)) {
            return false;
        }

        PendingConversion conversion = (PendingConversion)other;
        // Fields are compared in declaration order, and the first difference returns false.
        if(!Intrinsics.areEqual(this.id, conversion.id)) {
            return false;
        }

        if(!Intrinsics.areEqual(this.name, conversion.name)) {
            return false;
        }

        if(this.expiresAt != conversion.expiresAt) {
            return false;
        }

        if(this.ready != conversion.ready) {
            return false;
        }

        if(this.receivedBytes != conversion.receivedBytes) {
            return false;
        }

        // areEqual is null-safe, so two null localPath values compare equal.
        if(!Intrinsics.areEqual(this.localPath, conversion.localPath)) {
            return false;
        }

        return this.acknowledged == conversion.acknowledged;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier chain over the same fields equals uses, so equal objects hash alike. id
        // and name are dereferenced directly and must be non-null, while a null localPath
        // contributes 0.
        int v = this.id.hashCode() * 0x1F;
        int v2 = (v + this.name.hashCode()) * 0x1F;
        int v3 = ((v2 + Long.hashCode(this.expiresAt)) * 0x1F + Boolean.hashCode(this.ready)) * 0x1F;
        v3 = (v3 + Long.hashCode(this.receivedBytes)) * 0x1F;
        int v4 = this.localPath == null ? 0 : this.localPath.hashCode();
        return Boolean.hashCode(this.acknowledged) + (v3 + v4) * 0x1F;
    }

    @Override
    public final String toString() {
        // Example output: Pending(id=a, name=b, expiresAt=0, ready=true, receivedBytes=0,
        // localPath=null, acknowledged=false).
        StringBuilder sb = new StringBuilder("Pending(id=");
        sb.append(this.id);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", expiresAt=");
        sb.append(this.expiresAt);
        sb.append(", ready=");
        sb.append(this.ready);
        sb.append(", receivedBytes=");
        sb.append(this.receivedBytes);
        sb.append(", localPath=");
        sb.append(this.localPath);
        sb.append(", acknowledged=");
        return sb.append(this.acknowledged).append(')').toString();
    }
}
