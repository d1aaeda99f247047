/*
 * Value key that combines plan geometry, projection and pixel width and height. Keys are compared
 * field by field, so equal inputs give equal keys for hash-based lookups and caching.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

public final class RenderKey {
   public final PlanGeometry geometry;

   public final Axes projection;

   public final int width;

   public final int height;

   public RenderKey(PlanGeometry geometry, Axes projection, int width, int height) {
      this.geometry = geometry;
      this.projection = projection;
      this.width = width;
      this.height = height;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         if (other instanceof RenderKey) {
            RenderKey that = (RenderKey)other;
            // areEqual treats two nulls as equal and otherwise compares with equals, so equals
            // itself accepts null geometry or projection.
            if (!Intrinsics.areEqual(this.geometry, that.geometry)) {
               return false;
            }

            if (!Intrinsics.areEqual(this.projection, that.projection)) {
               return false;
            }

            if (this.width != that.width) {
               return false;
            }

            if (this.height != that.height) {
               return false;
            }
         } else {
            return false;
         }

         return true;
      }
   }

   @Override
   public final int hashCode() {
      // Folds the fields in order with multiplier 31. For example, hashes geometry 1, projection
      // 2, width 3 and height 4 give 31, then (2+31)*31=1023, then (3+1023)*31=31806, then
      // 31806+4=31810. Geometry and projection are dereferenced here, so hashing requires both to
      // be non-null.
      int result = this.geometry.hashCode() * 31;
      int withProjection = (this.projection.hashCode() + result) * 31;
      int withWidth = (Integer.hashCode(this.width) + withProjection) * 31;
      return Integer.hashCode(this.height) + withWidth;
   }

   @Override
   public final String toString() {
      return (new StringBuilder("Key(geometry=")).append(this.geometry).append(", projection=").append(this.projection).append(", width=").append(this.width).append(", height=").append(this.height).append(')').toString();
   }
}
