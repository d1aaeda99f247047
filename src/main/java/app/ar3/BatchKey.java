/*
 * Value key built from a layer name, a type, texture and vertex layout data, a colour key and a
 * material appearance. equals and hashCode both cover all ten fields, so two keys match only when
 * every field matches, and equal keys give equal hash codes as a HashMap key needs.
 */
package app.ar3;

import java.util.Objects;

public final class BatchKey {
   public final String layerName;
   public final String type;
   public final boolean hasTexture;
   public final int textureId;
   public final boolean hasNormals;
   public final int vertexStride;
   public final int normalOffset;
   public final int uvOffset;
   public final long colorKey;
   public final MaterialType appearance;

   public BatchKey(String layerName, String type, boolean hasTexture, int textureId, boolean hasNormals, int vertexStride, int normalOffset, int uvOffset, long colorKey, MaterialType appearance) {
      this.layerName = layerName;
      this.type = type;
      this.hasTexture = hasTexture;
      this.textureId = textureId;
      this.hasNormals = hasNormals;
      this.vertexStride = vertexStride;
      this.normalOffset = normalOffset;
      this.uvOffset = uvOffset;
      this.colorKey = colorKey;
      this.appearance = appearance;
   }

   @Override
   public String toString() {
      return "BatchKey(layerName=" + this.layerName + ", type=" + this.type + ", hasTexture=" + this.hasTexture + ", textureId=" + this.textureId + ", hasNormals=" + this.hasNormals + ", vertexStride=" + this.vertexStride + ", normalOffset=" + this.normalOffset + ", uvOffset=" + this.uvOffset + ", colorKey=" + this.colorKey + ", appearance=" + this.appearance + ")";
   }

   @Override
   public int hashCode() {
      // layerName, type and appearance are dereferenced here, so a null in any of them throws
      // NullPointerException; the fields fold in declaration order with the usual 31 multiplier.
      int result = this.layerName.hashCode();
      result = (result * 31 + this.type.hashCode()) * 31 + Boolean.hashCode(this.hasTexture);
      result = result * 31 + Integer.hashCode(this.textureId);
      result = (result * 31 + Boolean.hashCode(this.hasNormals)) * 31 + Integer.hashCode(this.vertexStride);
      result = result * 31 + Integer.hashCode(this.normalOffset);
      result = result * 31 + Integer.hashCode(this.uvOffset);
      result = result * 31 + Long.hashCode(this.colorKey);
      return result * 31 + this.appearance.hashCode();
   }

   @Override
   public boolean equals(Object other) {
      // The identity check short-circuits to true; otherwise fields are compared in declaration
      // order and the first difference returns false.
      if (this != other) {
         if (!(other instanceof BatchKey)) {
            return false;
         }

         BatchKey key = (BatchKey)other;
         // Strings go through Objects.equals, which also accepts two nulls even though hashCode
         // would throw on them.
         if (!Objects.equals(this.layerName, key.layerName)) {
            return false;
         }

         if (!Objects.equals(this.type, key.type)) {
            return false;
         }

         if (this.hasTexture != key.hasTexture) {
            return false;
         }

         if (this.textureId != key.textureId) {
            return false;
         }

         if (this.hasNormals != key.hasNormals) {
            return false;
         }

         if (this.vertexStride != key.vertexStride) {
            return false;
         }

         if (this.normalOffset != key.normalOffset) {
            return false;
         }

         if (this.uvOffset != key.uvOffset) {
            return false;
         }

         if (this.colorKey != key.colorKey) {
            return false;
         }

         // appearance is compared with !=, by reference rather than by equals.
         if (this.appearance != key.appearance) {
            return false;
         }
      }

      return true;
   }
}
