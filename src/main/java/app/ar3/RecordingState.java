/*
 * Names four recording phases: idle, starting, recording and stopping.
 */
package app.ar3;

public enum RecordingState {
    IDLE,
    STARTING,
    RECORDING,
    STOPPING
}
