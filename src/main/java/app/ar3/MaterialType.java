/*
 * Material categories, each with a numeric code and an RGB colour whose components run from 0 to
 * 1.
 */
package app.ar3;

public enum MaterialType {
    SOURCE(0, new float[]{1.0f, 1.0f, 1.0f}),
    CONCRETE(1, new float[]{0.74f, 0.75f, 0.73f}),
    /**
     * Codes do not follow declaration order: BLOCK is 8. They are also not unique, since PLASTER
     * and INSULATION both use 2. Code and ordinal() therefore differ, and a lookup by code cannot
     * tell those two apart.
     */
    BLOCK(8, new float[]{0.84f, 0.84f, 0.79f}),
    PLASTER(2, new float[]{0.92f, 0.91f, 0.88f}),
    BRICK(3, new float[]{0.7f, 0.39f, 0.27f}),
    METAL(4, new float[]{0.62f, 0.66f, 0.7f}),
    GLASS(5, new float[]{0.63f, 0.79f, 0.84f}),
    WOOD(6, new float[]{0.64f, 0.46f, 0.29f}),
    ROOF(7, new float[]{0.38f, 0.41f, 0.44f}),
    INSULATION(2, new float[]{0.87f, 0.83f, 0.67f});
    
    public static final ModelAxisDialogs Companion = new ModelAxisDialogs();
    public final int code;
    /**
     * Each constant holds one mutable array, shared by every reader.
     */
    public final float[] color;

    private MaterialType(int i, float[] fArr) {
        this.code = i;
        this.color = fArr;
    }
}
