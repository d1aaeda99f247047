/*
 * Describes a model's orientation with two signed axis codes, where magnitudes 1, 2 and 3 pick the
 * x, y or z slot of a vector and the sign gives the direction. The up and forward codes must name
 * different axes, and the defaults are up +2 and forward +3. rotationMatrix builds a 4x4 float
 * array from up, forward and their cross product, and rightAxis turns that cross product back into
 * a code.
 */
package app.viewer;

import kotlin.collections.ArraysKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class ModelAxes {
    /**
     * All six valid axis codes, the plus then the minus direction for each axis.
     */
    public static final List AXIS_VALUES = ArraysKt.asList(new Integer[]{1, -1, 2, -2, 3, -3});
    public final int forward;
    public final int up;

    public ModelAxes() {
        this(2, 3);
    }

    public ModelAxes(int up, int forward) {
        this.up = up;
        this.forward = forward;
        int absUp = Math.abs(up);
        int absForward = Math.abs(forward);
        // Codes must have magnitude 1 to 3 and lie on different axes, so up 2 with forward -2 is
        // rejected.
        if (absUp < 1 || absUp >= 4 || absForward < 1 || absForward >= 4) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (Math.abs(up) == Math.abs(forward)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public final float[] rotationMatrix() {
        float[] upVector = new float[3];
        upVector[Math.abs(this.up) - 1] = this.up > 0 ? 1.0f : -1.0f;
        float[] forwardVector = new float[3];
        forwardVector[Math.abs(this.forward) - 1] = this.forward > 0 ? 1.0f : -1.0f;
        float upY = upVector[1];
        float forwardZ = forwardVector[2];
        float upZ = upVector[2];
        float forwardY = forwardVector[1];
        float forwardX = forwardVector[0];
        float upX = upVector[0];
        // Right vector: up x forward
        float[] right = {(upY * forwardZ) - (upZ * forwardY), (upZ * forwardX) - (upX * forwardZ), (upX * forwardY) - (upY * forwardX)};
        // Indices 0, 4 and 8 hold right, 1, 5 and 9 up, and 2, 6 and 10 forward; the translation
        // slots are zero and index 15 is 1. With the defaults, right is (1, 0, 0) and the result
        // is the identity matrix.
        float[] matrix = new float[16];
        matrix[0] = right[0];
        matrix[1] = upVector[0];
        matrix[2] = forwardVector[0];
        matrix[3] = 0.0f;
        matrix[4] = right[1];
        matrix[5] = upVector[1];
        matrix[6] = forwardVector[1];
        matrix[7] = 0.0f;
        matrix[8] = right[2];
        matrix[9] = upVector[2];
        matrix[10] = forwardVector[2];
        matrix[11] = 0.0f;
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;
        return matrix;
    }

    // Signed axis (+/-1..+/-3) of the first non-zero component of the right vector.
    public final int rightAxis() {
        float[] matrix = rotationMatrix();
        Iterator iterator = new IntRange(0, 2).iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            // index * 4 steps through the right vector's entries. For example, up 3 and forward -2
            // give right (1, 0, 0), so the result is 1. Because up and forward are different unit
            // axes, exactly one entry is non-zero, so the throw is not reached for a constructed
            // instance.
            float component = matrix[index * 4];
            if (component != 0.0f) {
                return (index + 1) * (component > 0.0f ? 1 : -1);
            }
        }
        throw new NoSuchElementException("Collection contains no element matching the predicate.");
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ModelAxes)) {
            return false;
        }
        ModelAxes modelAxes = (ModelAxes) other;
        return this.up == modelAxes.up && this.forward == modelAxes.forward;
    }

    public final int hashCode() {
        return Integer.hashCode(this.forward) + (Integer.hashCode(this.up) * 31);
    }

    public final String toString() {
        return "ModelAxes(up=" + this.up + ", forward=" + this.forward + ')';
    }
}
