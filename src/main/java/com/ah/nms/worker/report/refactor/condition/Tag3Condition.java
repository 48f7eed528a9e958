/*
 * Filters on entry 3 of the device's tags array in network_device_history, linked by MAC. The
 * request's Tag3 is bound unconditionally, and the condition is always mandatory, so it is applied
 * whenever constructed.
 */
package com.ah.nms.worker.report.refactor.condition;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.refactor.IConditionPart;

public class Tag3Condition implements IConditionPart {

	static final String [] TABLES = {"network_device_history"};
	static final String CONDITIONS = "apMAC = network_device_history.MAC and network_device_history.tags[3] = ?";
	
	Object [] values;
	
	public Tag3Condition(Request request) {
		// One placeholder and one value; a null tag is still bound as the value.
		values = new Object [] { request.getTag3()};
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
