package app.ar3;

/**
 * Names of the model axes as the app shows them: GLB X is X, GLB Y (up) is the height Z, and
 * GLB Z is the mirrored Y.
 */
public final class SectionAxes {
    public static final String[] axisLabels = {"X", "Z", "Y"};

    private SectionAxes() {
    }
}
