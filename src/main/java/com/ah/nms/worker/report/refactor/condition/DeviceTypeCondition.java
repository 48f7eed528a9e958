/*
 * Filters on a device category by mapping the request's two-letter type name to a code from
 * DeviceModelCondition and matching hive_AP.DeviceType, linked through the device MAC to hive_AP
 * and network_device_history. The condition is always mandatory and ignores the table alias.
 */
package com.ah.nms.worker.report.refactor.condition;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.refactor.IConditionPart;
import com.ah.nms.worker.report.refactor.InvalidRequestException;

public class DeviceTypeCondition implements IConditionPart{
	
	static final String CONDITIONS = "apMAC = hive_AP.MACaddress and apMAC = network_device_history.MAC and hive_AP.DeviceType = ?";
	
	static final String [] TABLES = new String [] { "hive_AP", "network_device_history"};
	
	Object [] values;
	
	public DeviceTypeCondition(Request request) {
		String typeName = request.getDeviceType();
		
		Object types = 0;
		
		// A null type name throws NullPointerException here. "SR" binds SWITCH (4), so
		// SWITCH_ROUTERs (3) is never produced.
		switch (typeName) {
			case "AP":
				types = DeviceModelCondition.ACCESS_POINTs;
				break;
				
			case "BR":
				types = DeviceModelCondition.BRANCH_ROUTERs;
				break;
				
			case "VG":
				types = DeviceModelCondition.VPN_GATEWAYs;
				break;
			case "SR":
				types = DeviceModelCondition.SWITCH;
				break;
			// An unknown name aborts the request instead of binding the initial 0.
			default:
				throw new InvalidRequestException(Axis.NetworkDeviceMODEL);
		
		}
		
		values = new Object [] { types };
	}
	
	@Override
	public String conditions() {
		return CONDITIONS;
	}

	@Override
	public Object[] values() {
		return values;
	}

	@Override
	public String[] tables() {
		return TABLES;
	}

	@Override
	public boolean mandatory() {
		return true;
	}

	@Override
	public void setTableAlias(String tablePre) {

	}

}
