/*
 * The stages of plane detection, in declaration order.
 */
package app.ar3;

public enum PlaneState {
    PLANE_SEARCH,
    PLANE_DETECTING,
    PLANE_FOUND;
}
