/*
 * Filters report rows to a single device by binding the request's MAC to apMAC. The condition is
 * always applied, adds only network_device_history to the tables, and ignores any table alias.
 */
package com.ah.nms.worker.report.refactor.condition;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.refactor.IConditionPart;

public class DeviceCondition implements IConditionPart {

	static final String CONDITIONS = "apMAC =  ? ";
	static final String [] TABLES = new String [] { "network_device_history"};
	
	Object [] values;
	
	
	public DeviceCondition(Request request) {
		
		// One placeholder in CONDITIONS, so exactly one bound value.
		values = new Object [] { request.getMac()};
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
