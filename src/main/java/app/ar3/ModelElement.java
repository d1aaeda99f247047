package app.ar3;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Projection of the 2D plan. Model coordinates are GLB ones (Y up, Z toward the viewer of the
 * front view). horizontalAxis and verticalAxis are the model axes shown along screen X and Y;
 * the remaining axis (3 - horizontal - vertical) is the depth axis, pointing toward the viewer.
 */
public enum ModelElement {
    /** Plan from above: X to the right, Z down the screen, looking down along -Y. */
    TOP("Сверху", 0, 2),
    /** Front view: X to the right, Y up, looking along -Z. */
    FRONT("Спереди", 0, 1),
    /** Side view: Z to the left, Y up, looking along -X. */
    SIDE("Сбоку", 2, 1);

    public static final EnumEntries<ModelElement> entries = EnumEntriesKt.enumEntries(values());

    public final String label;
    public final int horizontalAxis;
    public final int verticalAxis;

    ModelElement(String label, int horizontalAxis, int verticalAxis) {
        this.label = label;
        this.horizontalAxis = horizontalAxis;
        this.verticalAxis = verticalAxis;
    }
}
