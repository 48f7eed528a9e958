package com.ah.common.util.iterable;

/**
 * Array helpers.
 */
public class ArrayX {

	/**
	 * True for null or no elements.
	 */
	public static boolean empty(Object[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * Position of the first element equal to value, -1 when absent.
	 */
	public static int index(long value, long[] array) {
		// array must not be null. The first match wins, e.g. index(3, {5, 3, 3}) is 1.
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
