/*
 * Holds two opaque children with a start and end index, plus two mutable cache fields that stay
 * null until something assigns them.
 */
package app.ar3;

public final class SlotPair {
    public final Object left;
    public final Object right;
    public final int startIndex;
    public final int endIndex;
    public Object cachedTexture;
    public Object cachedBuffer;

    public SlotPair(
        Object left,
        Object right,
        int startIndex,
        int endIndex
    ) {
        this.left = left;
        this.right = right;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }
}
