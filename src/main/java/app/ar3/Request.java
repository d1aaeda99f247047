/*
 * Immutable value object holding the inputs of one request. These are the generation it belongs
 * to, a view state, a screen position, an optional anchor and blocked point, a display mode and
 * two flags. equals, hashCode and toString compare, hash and print these field by field, so two
 * requests built from the same values and the same array objects are equal and hash alike.
 */
package app.ar3;

import java.util.Arrays;
import java.util.Objects;

/** Параметры запроса. */
public final class Request {
    /**
     * Generation value passed in at creation; ModelView bumps its own counter of the same name on
     * every refresh.
     */
    public final long generation;
    public final MeasureState view;
    public final float screenX;
    public final float screenY;
    /**
     * May be null, like blocked. hashCode counts a null array as 0.
     */
    public final float[] anchor;
    public final DisplayMode mode;
    public final boolean orthogonal;
    public final float[] blocked;
    public final boolean allowSnap;
    /**
     * The parameters n, n2 and b become screenX, screenY and orthogonal.
     */
    public Request(final long generation, final MeasureState view, final float n, final float n2, final float[] anchor, final DisplayMode mode, final boolean b, final float[] blocked, final boolean allowSnap) {
        super();
        this.generation = generation;
        this.view = view;
        this.screenX = n;
        this.screenY = n2;
        this.anchor = anchor;
        this.mode = mode;
        this.orthogonal = b;
        this.blocked = blocked;
        this.allowSnap = allowSnap;
    }
    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof Request)) return false;
        final Request request = (Request) other;
        if (this.generation != request.generation) return false;
        if (!Objects.equals(this.view, request.view)) return false;
        if (Float.compare(this.screenX, request.screenX) != 0) return false;
        if (Float.compare(this.screenY, request.screenY) != 0) return false;
        if (!Objects.equals(this.anchor, request.anchor)) return false;
        if (this.mode != request.mode) return false;
        if (this.orthogonal != request.orthogonal) return false;
        if (!Objects.equals(this.blocked, request.blocked)) return false;
        if (this.allowSnap != request.allowSnap) return false;
        return true;
    }
    @Override
    public final int hashCode() {
        // Standard multiply-by-31 combination over all nine fields in declaration order. Arrays
        // contribute their contents through Arrays.hashCode.
        int result = Long.hashCode(this.generation);
        result = result * 31 + this.view.hashCode();
        result = result * 31 + Float.hashCode(this.screenX);
        result = result * 31 + Float.hashCode(this.screenY);
        result = result * 31 + (this.anchor == null ? 0 : Arrays.hashCode(this.anchor));
        result = result * 31 + this.mode.hashCode();
        result = result * 31 + Boolean.hashCode(this.orthogonal);
        result = result * 31 + (this.blocked == null ? 0 : Arrays.hashCode(this.blocked));
        result = result * 31 + Boolean.hashCode(this.allowSnap);
        return result;
    }
    @Override
    public final String toString() {
        // Arrays.toString prints the array contents, or null for a missing array.
        return "Request(generation=" + this.generation + ", view=" + this.view
            + ", x=" + this.screenX + ", y=" + this.screenY
            + ", anchor=" + Arrays.toString(this.anchor) + ", mode=" + this.mode
            + ", orthogonal=" + this.orthogonal + ", blocked=" + Arrays.toString(this.blocked)
            + ", allowSnap=" + this.allowSnap + ")";
    }
}
