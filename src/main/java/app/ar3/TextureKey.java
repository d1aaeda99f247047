/*
 * Combines a texture with two colour values into a lookup key, with equals and hashCode both
 * covering all three fields.
 */
package app.ar3;

import com.example.bim_inspector.GlbTexture;

import kotlin.jvm.internal.Intrinsics;

public final class TextureKey {
  public final GlbTexture texture;
  public final int color;
  public final int inspectionColor;

  public TextureKey(GlbTexture glbTexture, int color, int inspectionColor) {
      this.texture = glbTexture;
      this.color = color;
      this.inspectionColor = inspectionColor;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof TextureKey)) {
      return false;
    }
    TextureKey that = (TextureKey) other;
    // areEqual treats two null textures as equal, so keys for untextured colours can still match.
    return Intrinsics.areEqual(this.texture, that.texture)
            && this.color == that.color
            && this.inspectionColor == that.inspectionColor;
  }

  @Override
  public final int hashCode() {
    GlbTexture texture = this.texture;
    // A null texture hashes to 0, matching the null-tolerant equals above.
    int textureHash = texture == null ? 0 : texture.hashCode();
    // The result is (textureHash * 31 + color) * 31 + inspectionColor, so each field shifts the
    // weight of the ones before it.
    return Integer.hashCode(this.inspectionColor) + (textureHash * 31 + Integer.hashCode(this.color)) * 31;
  }

  @Override
  public final String toString() {
    StringBuilder sb2 = new StringBuilder("Key(texture=");
    sb2.append(this.texture);
    sb2.append(", color=");
    sb2.append(this.color);
    sb2.append(", inspectionColor=");
    return sb2.append(this.inspectionColor).append(')').toString();
  }
}
