/*
 * Adapts AbstractList so that size() and remove(int) are final and forward to the abstract
 * computeSize() and removeAt(int), which subclasses implement in their place; the type also
 * carries IndexedMarker.
 */
package app.collect;

import java.util.AbstractList;
import java.util.List;

import app.markers.IndexedMarker;

public abstract class AbstractIndexedList extends AbstractList implements List, IndexedMarker {
   public AbstractIndexedList() {
   }

   public AbstractIndexedList(int unused) {
   }

   @Override
   public final int size() {
      return this.computeSize();
   }

   @Override
   public final Object remove(int index) {
      return this.removeAt(index);
   }

   public abstract int computeSize();

   public abstract Object removeAt(int index);
}
