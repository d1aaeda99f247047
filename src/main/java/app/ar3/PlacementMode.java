/*
 * Two modes: placing the model or calibrating it.
 */
package app.ar3;

public enum PlacementMode {
    PLACEMENT, CALIBRATION
}
