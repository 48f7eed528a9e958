/*
 * Filters on entry 2 of the device's tags array in network_device_history, linked by MAC. The
 * request's Tag2 is bound unconditionally, and the condition is always mandatory, so it is applied
 * whenever it is constructed.
 */
package com.ah.nms.worker.report.refactor.condition;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.refactor.IConditionPart;

public class Tag2Condition implements IConditionPart {

	static final String CONDITIONS = "apMAC = network_device_history.MAC and network_device_history.tags[2] = ?";

	static final String[] TABLES = new String[] { "network_device_history" };

	Object[] values;

	public Tag2Condition(Request request) {
		// One placeholder and one value; a null tag is still bound as the value.
		values = new Object[] { request.getTag2() };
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
