/*
 * Narrows the device-type break-down to device model: it groups by hive_AP.hiveAPtype while
 * inheriting the hive_AP table, the join and the history setting from NetworkDeviceType.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.nms.worker.report.BreakDown;

/**
 * 设备型号
 */
public class NetworkDeviceModel extends NetworkDeviceType {

	public static final String FIELD = "hiveAPtype";

	@Override
	public String breakDownKey() {
		return groupBy();
	}

	@Override
	public String groupBy() {
		return "hive_AP." + FIELD;
	}

	@Override
	public String countGroupBy() {
		return FIELD;
	}
	
	public static final BreakDown INSTANCE = new NetworkDeviceModel();

}
