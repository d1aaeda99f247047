/*
 * Holds a base float array kept by reference, a new empty list, and a float flag that starts at
 * zero.
 */
package app.ar3;

import java.util.ArrayList;

public final class ValueBuffer {
    public float flag;
    public final float[] base;
    public final ArrayList value;

    public ValueBuffer(float[] base) {
        this.base = base;
        this.value = new ArrayList<>();
    }
}
