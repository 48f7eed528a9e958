package com.ah.common.util;

/**
 * Mutable int holder.
 */
public class IntegerX {

	/**
	 * Public and mutable, so a method given an IntegerX can return a value through it. Starts at
	 * 0.
	 */
	public int value;

	public IntegerX() {
	}
}
