/*
 * Groups results by the DeviceType column of hive_AP, joined on the AP MAC. The key and group-by
 * use the table-qualified column, while the count grouping uses the bare name.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.nms.worker.report.BreakDown;

/**
 * 设备类型
 */
public class NetworkDeviceType extends BreakDown {

	public static final String FIELD = "DeviceType";

	@Override
	public String breakDownKey() {
		return groupBy();
	}
	
	@Override
	public boolean countTopoHistory() {
		return false;
	}

	@Override
	public String groupBy() {
		return "hive_AP." + FIELD;
	}

	@Override
	public String countGroupBy() {
		return FIELD;
	}

	@Override
	public String tables() {
		return ", hive_AP";
	}

	@Override
	public String join() {
		return " and apMAC = hive_AP.MACaddress";
	}
	
	public static final NetworkDeviceType INSTANCE = new NetworkDeviceType();

}
