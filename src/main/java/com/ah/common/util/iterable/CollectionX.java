package com.ah.common.util.iterable;

import java.util.List;

/**
 * List helpers that place an element at a position, padding the gap with nulls.
 */
public class CollectionX {

	/**
	 * Puts element at index, padding from the end of the list with nulls.
	 */
	public static <E> void add(int index, E element, List<E> list) {
		// E.g. [a] with index 3 becomes [a, null, null, x]; an index below the size inserts
		// without padding.
		add(list, list.size(), index, element);
	}

	/**
	 * Inserts nulls at positions from..index-1, then element at index.
	 */
	public static <E> void add(List<E> list, int from, int index, E element) {
		// from must not exceed the list size, or the first add throws IndexOutOfBoundsException.
		for (int i = from; i < index; i++) {
			list.add(i, null);
		}
		list.add(index, element);
	}
}
