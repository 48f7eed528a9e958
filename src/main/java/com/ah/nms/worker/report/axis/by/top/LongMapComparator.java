package com.ah.nms.worker.report.axis.by.top;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders rows by the number under one key, largest first; rows without a number come last.
 */
@SuppressWarnings("rawtypes")
public class LongMapComparator implements Comparator<Map> {

	private final Object key;

	public LongMapComparator(Object key) {
		this.key = key;
	}

	@Override
	public int compare(Map row1, Map row2) {
		// The arguments are swapped so that the larger value sorts first.
		return Long.compare(value(row2), value(row1));
	}

	private long value(Map row) {
		Object value = row.get(key);
		// A missing or non-numeric value counts as Long.MIN_VALUE, so it sorts last. Fractions are
		// truncated.
		return value instanceof Number ? ((Number) value).longValue() : Long.MIN_VALUE;
	}
}
