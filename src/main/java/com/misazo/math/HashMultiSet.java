package com.misazo.math;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A collection that may hold the same element several times (a multiset).
 * Each distinct element is kept once in a hash map together with its number
 * of occurrences, so the iteration order is the hash order of the elements.
 * Unlike a {@link java.util.Set}, adding an element that is already present
 * counts it once more.
 * 
 * @param <E> the element type.
 */
public class HashMultiSet<E> extends AbstractCollection<E> {
   /** Number of occurrences of each distinct element. */
   private final HashMap<E, Integer> counts = new HashMap<E, Integer>();
   /** Number of occurrences of all elements together. */
   private int size;

   /**
    * Add one occurrence of an element.
    * 
    * @param element
    *           the element to add, may be null.
    * @return always true, the multiset changes on every add.
    */
   @Override
   public boolean add(E element) {
      // A new element starts at count 1, an existing one goes up by 1. A null element is kept
      // under the null key like any other.
      counts.merge(element, 1, Integer::sum);
      size++;
      return true;
   }

   /**
    * Return an iterator that yields each element as often as it occurs, the
    * occurrences of one element in a row.
    */
   @Override
   public Iterator<E> iterator() {
      // Every stored count is at least 1, because only add writes counts.
      final Iterator<Map.Entry<E, Integer>> entries = counts.entrySet().iterator();
      return new Iterator<E>() {
         /** The element whose occurrences are being returned. */
         private E current;
         /** Occurrences of current not yet returned. */
         private int left;

         @Override
         public boolean hasNext() {
            // When no occurrences of current are left, the next entry gives at least one more, so
            // hasNext stays accurate.
            return left > 0 || entries.hasNext();
         }

         @Override
         public E next() {
            // Move to the next entry only when the current element is used up. An element added 3
            // times is returned 3 times before the next one.
            if (left == 0) {
               Map.Entry<E, Integer> entry = entries.next();
               current = entry.getKey();
               left = entry.getValue();
            }
            left--;
            return current;
         }
      };
   }

   /** @return the number of occurrences of all elements together. */
   @Override
   public int size() {
      return size;
   }
}
