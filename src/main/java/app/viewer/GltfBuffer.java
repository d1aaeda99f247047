/*
 * Wraps the ByteBuffer holding one glTF buffer's bytes. Equality and hashing delegate to
 * ByteBuffer, which compares only the bytes remaining between position and limit, so moving either
 * one changes both results.
 */
package app.viewer;

import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

public final class GltfBuffer {
    public final ByteBuffer data;

    public GltfBuffer(ByteBuffer byteBuffer) {
        this.data = byteBuffer;
    }

    public final ByteBuffer getData() {
        return this.data;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof GltfBuffer) && Intrinsics.areEqual(this.data, ((GltfBuffer) obj).data);
    }

    /**
     * data must be non-null here, because the hash is taken from it directly.
     */
    public final int hashCode() {
        return this.data.hashCode();
    }

    public final String toString() {
        return "GltfBuffer(data=" + this.data + ')';
    }
}
