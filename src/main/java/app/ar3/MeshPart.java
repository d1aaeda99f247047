/*
 * Immutable description of one drawable mesh part, holding vbo, ibo, stride, indexType, first,
 * count and winding as plain ints. It compares, hashes and prints by all seven, so two parts are
 * equal only when every field matches, and it can serve as a map key.
 */
package app.ar3;

public final class MeshPart {
    public final int vbo;
    public final int ibo;
    public final int stride;
    public final int indexType;
    public final int first;
    public final int count;
    public final int winding;

    public MeshPart(int vbo, int ibo, int stride, int indexType, int first, int count, int winding) {
        this.vbo = vbo;
        this.ibo = ibo;
        this.stride = stride;
        this.indexType = indexType;
        this.first = first;
        this.count = count;
        this.winding = winding;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MeshPart)) {
            return false;
        }
        MeshPart meshPart = (MeshPart) obj;
        return this.vbo == meshPart.vbo && this.ibo == meshPart.ibo && this.stride == meshPart.stride && this.indexType == meshPart.indexType && this.first == meshPart.first && this.count == meshPart.count && this.winding == meshPart.winding;
    }

    public final int hashCode() {
        // A 31-multiplier chain that starts with vbo and ends with winding, in the same field
        // order that equals and toString use.
        return Integer.hashCode(this.winding) + (Integer.hashCode(this.count) + (Integer.hashCode(this.first) + (Integer.hashCode(this.indexType) + (Integer.hashCode(this.stride) + (Integer.hashCode(this.ibo) + Integer.hashCode(this.vbo) * 31) * 31) * 31) * 31) * 31) * 31;
    }

    public final String toString() {
        return new StringBuilder("Part(vbo=").append(this.vbo).append(", ibo=").append(this.ibo).append(", stride=")
                .append(this.stride).append(", indexType=").append(this.indexType).append(", first=").append(this.first)
                .append(", count=").append(this.count).append(", winding=").append(this.winding).append(')').toString();
    }
}
