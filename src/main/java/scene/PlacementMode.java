package scene;

/** Phase of the saved-place restore search. */
public enum PlacementMode {
    LOOK_AROUND,
    SEARCHING,
    CONFIRMING,
    UNSTABLE,
    RESTORE_READY,
    MOVE
}
