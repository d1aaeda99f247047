/*
 * Stores three long coordinates and compares them by value, so vertices with equal coordinates are
 * equal and share a hash code.
 */
package app.ar3;

public final class Vertex2 {
   public final long x;
   public final long y;
   public final long z;

   public Vertex2(long x, long y, long z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   @Override
   public String toString() {
      return "Vertex(x=" + this.x + ", y=" + this.y + ", z=" + this.z + ")";
   }

   @Override
   public int hashCode() {
      // Example: (1, 2, 3) hashes to (1*31+2)*31+3 = 1026, because Long.hashCode of a small
      // non-negative long is the value itself.
      return (Long.hashCode(this.x) * 31 + Long.hashCode(this.y)) * 31 + Long.hashCode(this.z);
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof Vertex2)) {
            return false;
         }

         Vertex2 vertex = (Vertex2)other;
         if (this.x != vertex.x) {
            return false;
         }

         if (this.y != vertex.y) {
            return false;
         }

         if (this.z != vertex.z) {
            return false;
         }
      }

      return true;
   }
}
