package com.misazo.math;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A collection that, unlike a set, keeps how often each element was added.
 * Elements are held in a hash map with their counts; iteration returns each
 * element as often as it was added, in no particular order.
 *
 * @param <E> The element type.
 */
public class HashMultiSet<E> extends AbstractCollection<E> {

	private final HashMap<E, Integer> counts = new HashMap<>();
	private int size;

	@Override
	public boolean add(E element) {
		counts.merge(element, 1, Integer::sum);
		size++;
		return true;
	}

	/**
	 * @param element An element.
	 * @return How often the element was added; 0 if never.
	 */
	public int getCount(Object element) {
		Integer count = counts.get(element);
		return count == null ? 0 : count;
	}

	@Override
	public boolean contains(Object element) {
		return counts.containsKey(element);
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public Iterator<E> iterator() {
		final Iterator<Map.Entry<E, Integer>> entries = counts.entrySet().iterator();
		return new Iterator<E>() {
			private E current;
			private int left;

			@Override
			public boolean hasNext() {
				return left > 0 || entries.hasNext();
			}

			@Override
			public E next() {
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
}
