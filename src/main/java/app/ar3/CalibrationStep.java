/*
 * Enumerates four calibration step values, NONE among them.
 */
package app.ar3;

public enum CalibrationStep {
    NONE, QR_CALIBRATION, RESET_MODEL, EDIT_POSITION
}
