/*
 * Holds three settings: an a3 flag, an integer scale and a grid flag. It has field-by-field
 * equality, hashing and a text form.
 */
package app.ar3;

public final class GridOptions {
    public final boolean a3;
    public final int scale;
    public final boolean grid;

    public GridOptions(int scale, boolean a3, boolean grid) {
        this.a3 = a3;
        this.scale = scale;
        this.grid = grid;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GridOptions)) {
            return false;
        }
        GridOptions gridOptions = (GridOptions) obj;
        return this.a3 == gridOptions.a3 && this.scale == gridOptions.scale && this.grid == gridOptions.grid;
    }

    public final int hashCode() {
        // The hash folds a3, then scale, then grid. Boolean.hashCode gives 1231 for true and 1237
        // for false. For example, a3 false, scale 2 and grid true give (1237*31 + 2)*31 + 1231 =
        // 1190050.
        return Boolean.hashCode(this.grid) + ((Boolean.hashCode(this.a3) * 31) + Integer.hashCode(this.scale)) * 31;
    }

    public final String toString() {
        // The text starts with "Options(" and lists a3 first, although the constructor takes scale
        // first.
        StringBuilder m = new StringBuilder("Options(a3=").append(this.a3).append(", scale=").append(this.scale).append(", grid=");
        return m.append(this.grid).append(')').toString();
    }
}
