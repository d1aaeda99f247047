/*
 * Volume in cubic metres with flags for an approximate value and for concrete, formatted as a
 * short Russian label.
 */
package app.ar3;

import java.text.DecimalFormat;

public final class Quantity {
    public final boolean approximate;
    public final boolean concrete;
    public final double cubicMetres;

    public Quantity(double d, boolean z, boolean z2) {
        this.cubicMetres = d;
        this.approximate = z;
        this.concrete = z2;
    }

    public final String format() {
        StringBuilder sb = new StringBuilder();
        // concrete picks the label Бетон (concrete) over Объём (volume); approximate adds ≈ before
        // the number.
        sb.append(this.concrete ? "Бетон" : "Объём");
        sb.append(": ");
        sb.append(this.approximate ? "≈ " : "");
        // Pattern 0.### keeps at most three decimals and drops trailing zeros under the default
        // HALF_EVEN rounding, so 2.5 prints as Бетон: ≈ 2.5 м³ and 1.23456 as 1.235; the separator
        // follows the default locale.
        sb.append(new DecimalFormat("0.###").format(this.cubicMetres));
        sb.append(" м³");
        return sb.toString();
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Quantity)) {
            return false;
        }
        Quantity quantity = (Quantity) obj;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        if (Double.compare(this.cubicMetres, quantity.cubicMetres) != 0) {
            return false;
        }
        if (this.approximate != quantity.approximate) {
            return false;
        }
        if (this.concrete != quantity.concrete) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.concrete) + (Double.hashCode(this.cubicMetres) * 31 + Boolean.hashCode(this.approximate)) * 31;
    }

    public final String toString() {
        return "Quantity(cubicMetres=" + this.cubicMetres + ", approximate=" + this.approximate + ", concrete=" + this.concrete + ")";
    }
}
