/*
 * Mutable width and height pair, both starting at 0.
 */
package app.ar3;

public final class SizeHolder {
    public int width;
    public int height;
}
