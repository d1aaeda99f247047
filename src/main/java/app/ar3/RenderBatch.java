/*
 * Immutable record of seven int fields for one render batch, with value equality, a 31-multiplier
 * hash and a readable string over all seven.
 */
package app.ar3;

public final class RenderBatch {
    public final int color;
    public final int indices;
    public final int inspectionColor;
    public final int texture;
    public final int vbo;
    public final int vertices;
    public final int lines;

    /**
     * Argument order is vbo, lines, vertices, texture, indices, color, inspectionColor, unlike the
     * field declaration order; equals, hashCode and toString all follow this argument order.
     */
    public RenderBatch(int vbo, int lines, int vertices, int texture, int indices, int color, int inspectionColor) {
        this.vbo = vbo;
        this.lines = lines;
        this.vertices = vertices;
        this.texture = texture;
        this.indices = indices;
        this.color = color;
        this.inspectionColor = inspectionColor;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RenderBatch)) {
            return false;
        }
        RenderBatch renderBatch = (RenderBatch) obj;
        return this.vbo == renderBatch.vbo && this.lines == renderBatch.lines && this.vertices == renderBatch.vertices && this.texture == renderBatch.texture && this.indices == renderBatch.indices && this.color == renderBatch.color && this.inspectionColor == renderBatch.inspectionColor;
    }

    public final int hashCode() {
        int hashCode = Integer.hashCode(this.vbo);
        hashCode = (hashCode * 31 + Integer.hashCode(this.lines)) * 31;
        hashCode = (hashCode + Integer.hashCode(this.vertices)) * 31;
        hashCode = (hashCode + Integer.hashCode(this.texture)) * 31;
        hashCode = (hashCode + Integer.hashCode(this.indices)) * 31;
        hashCode = (hashCode + Integer.hashCode(this.color)) * 31;
        // Example with every field 1: the chain gives 1, 992, 30783, 954304, 29583455, 917087136,
        // and adding 1 yields 917087137; larger values wrap in int arithmetic.
        return Integer.hashCode(this.inspectionColor) + hashCode;
    }

    /**
     * inspectionColor and the closing parenthesis are appended last.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("Batch(vbo=");
        sb.append(this.vbo);
        sb.append(", lines=");
        sb.append(this.lines);
        sb.append(", vertices=");
        sb.append(this.vertices);
        sb.append(", texture=");
        sb.append(this.texture);
        sb.append(", indices=");
        sb.append(this.indices);
        sb.append(", color=");
        sb.append(this.color);
        sb.append(", inspectionColor=");
        return sb.append(this.inspectionColor).append(')').toString();
    }
}
