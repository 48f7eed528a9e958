/*
 * Groups results by one of the first three tag slots of the device's current history record; TAG1
 * to TAG3 are the ready-made instances.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.nms.worker.report.BreakDown;

public class Tag extends BreakDown {

	@Override
	public String breakDownKey() {
		return groupBy();
	}
	
	@Override
	public String groupBy() {
		return field;
	}
	
	@Override
	public String countGroupBy() {
		return count;
	}
	
	@Override
	public String tables() {
		return ", network_device_history";
	}

	@Override
	public String join() {
		return " and apMAC = network_device_history.MAC and network_device_history.endTimeStamp is null";
	}
	
	/**
	 * The slot expression serves as-is for the count grouping and, prefixed with the table name,
	 * for the group-by and the key; e.g. "tags[ 2 ]" gives "network_device_history.tags[ 2 ]".
	 */
	Tag(String f) {
		count = f;
		field = "network_device_history." + f;
	}
	
	private final String field;
	private final String count;
	
	public static final String FIELD1 = "tags[ 1 ]";
	public static final String FIELD2 = "tags[ 2 ]";
	public static final String FIELD3 = "tags[ 3 ]";

	public static final Tag TAG1 = new Tag(FIELD1);
	public static final Tag TAG2 = new Tag(FIELD2);
	public static final Tag TAG3 = new Tag(FIELD3);
}
