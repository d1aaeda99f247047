/*
 * Value type naming a draw batch by index. Equality, hashing and text also include a
 * distance-to-camera fixed at zero, so only batchIndex tells two commands apart.
 */
package app.ar3;

public final class DrawCommand {
    public final int batchIndex;

    public DrawCommand(int batchIndex) {
        this.batchIndex = batchIndex;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DrawCommand) {
                DrawCommand command = (DrawCommand) other;
                if (batchIndex == command.batchIndex && Float.compare(0.0f, 0.0f) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the two-field 31-multiplier scheme; for example, batchIndex 2 gives 62, plus 0 for
        // the hash of 0.0f.
        int hash = Integer.hashCode(batchIndex) * 31;
        return Float.hashCode(0.0f) + hash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("DrawCommand(batchIndex=");
        sb.append(batchIndex);
        sb.append(", distanceToCamera=");
        sb.append(0.0f);
        sb.append(')');
        return sb.toString();
    }
}
