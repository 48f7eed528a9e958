package com.ah.common.util;

/**
 * String constants.
 */
public class StringX {

	// one null element: a single column keyed by its own value
	public static final String[] NULL = { null };
}
