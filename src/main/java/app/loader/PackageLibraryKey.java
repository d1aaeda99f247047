/*
 * Immutable value key made of a package name and a library name, with either allowed to be null.
 * equals, hashCode and toString all use exactly these two fields, so equal keys hash alike and can
 * be used in hash maps and sets.
 */
package app.loader;

import java.util.Objects;

import app.base.HashUtils;

public final class PackageLibraryKey {
   public final String packageName;
   public final String libraryName;

   public PackageLibraryKey(String packageName, String libraryName) {
      this.packageName = packageName;
      this.libraryName = libraryName;
   }

   @Override
   public final boolean equals(Object object) {
      if (object == this) {
         return true;
      }
      if (object instanceof PackageLibraryKey) {
         PackageLibraryKey otherKey = (PackageLibraryKey)object;
         // Objects.equals treats two nulls as equal, so keys with null names still compare.
         if (Objects.equals(packageName, otherKey.packageName) && Objects.equals(libraryName, otherKey.libraryName)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public final int hashCode() {
      // Objects.hashCode maps null to 0, so the hash is 37 * hash(packageName) +
      // hash(libraryName).
      int hash = 0 + 37 * Objects.hashCode(packageName);
      hash += Objects.hashCode(libraryName);
      return hash;
   }

   @Override
   public final String toString() {
      // The builder is passed to HashUtils.finishString together with libraryName and the closing
      // "]".
      StringBuilder builder = new StringBuilder("[packageName=");
      builder.append(packageName);
      builder.append(",libraryName=");
      return HashUtils.finishString(builder, libraryName, "]");
   }
}
