/*
 * Immutable triple tying an element number to a span of indices that starts at firstIndex and runs
 * for indexCount entries; it compares and hashes by all three ints.
 */
package app.ar3;

public final class ElementRange {
    public final int element;
    public final int firstIndex;
    public final int indexCount;

    public ElementRange(int element, int firstIndex, int indexCount) {
        this.element = element;
        this.firstIndex = firstIndex;
        this.indexCount = indexCount;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ElementRange)) {
            return false;
        }
        ElementRange range = (ElementRange) obj;
        return this.element == range.element && this.firstIndex == range.firstIndex && this.indexCount == range.indexCount;
    }

    public final int hashCode() {
        // A 31-multiplier chain over element, firstIndex, then indexCount; for example (1, 2, 3)
        // gives (1*31+2)*31+3 = 1026.
        return Integer.hashCode(this.indexCount) + ((Integer.hashCode(this.element) * 31) + Integer.hashCode(this.firstIndex)) * 31;
    }

    public final String toString() {
        return new StringBuilder("ElementRange(element=").append(this.element).append(", firstIndex=").append(this.firstIndex)
                .append(", indexCount=").append(this.indexCount).append(')').toString();
    }
}
