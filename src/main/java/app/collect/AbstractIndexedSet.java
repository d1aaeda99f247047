/*
 * Adapts AbstractSet so that size() is final and forwards to the abstract computeSize(), which
 * subclasses implement in its place; the type also carries IndexedMarker.
 */
package app.collect;

import java.util.AbstractSet;
import java.util.Set;

import app.markers.IndexedMarker;

public abstract class AbstractIndexedSet extends AbstractSet implements Set, IndexedMarker {
   public AbstractIndexedSet() {
   }

   public AbstractIndexedSet(int unused) {
   }

   @Override
   public final int size() {
      return this.computeSize();
   }

   public abstract int computeSize();
}
