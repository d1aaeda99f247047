/*
 * Exposes a fixed window of another IndexedCollection without copying it, mapping each index onto
 * the source by adding fromIndex. The window's size is computed once in the constructor, and get
 * checks against that stored size before it reads the source.
 */
package app.collect;

import app.content.RangeChecks;

import java.util.List;
import java.util.RandomAccess;

import app.db.StringConcat;

public final class SubList extends IndexedCollection implements RandomAccess {
   public final IndexedCollection source;
   public final int fromIndex;
   public final int size;

   public SubList(IndexedCollection source, int fromIndex, int toIndex) {
      super(0);
      this.source = source;
      this.fromIndex = fromIndex;
      // The bounds are checked against the source's size at construction; later changes to the
      // source do not change this.size.
      RangeChecks.checkRangeIndexes(fromIndex, toIndex, source.computeSize());
      this.size = toIndex - fromIndex;
   }

   @Override
   public final int computeSize() {
	  return this.size;
   }
    
   @Override
   public final Object get(int index) {
      int size = this.size;
      if (index >= 0 && index < size) {
         return this.source.get(this.fromIndex + index);
      } else {
         throw new IndexOutOfBoundsException(StringConcat.joinWithNumbers(index, size, "index: ", ", size: "));
      }
   }

   @Override
   public final List subList(int fromIndex, int toIndex) {
      RangeChecks.checkRangeIndexes(fromIndex, toIndex, this.size);
      IndexedCollection source = this.source;
      int offset = this.fromIndex;
      return new SubList(source, fromIndex + offset, offset + toIndex);
   }
}
