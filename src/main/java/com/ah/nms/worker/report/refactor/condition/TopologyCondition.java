/*
 * Keeps only devices whose TopologyGroup array in network_device_history contains the requested
 * topology id. A topology of 0 disables the filter: no text, no value, no table, and it is not
 * mandatory.
 */
package com.ah.nms.worker.report.refactor.condition;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.refactor.IConditionPart;

public class TopologyCondition implements IConditionPart {

	/**
	 * The "? = any(...)" form compares the single parameter with every element of the array.
	 */
	static final String CONDITIONS = "apMAC = network_device_history.MAC and ? = any(network_device_history.TopologyGroup)";
	static final String[] TABLES = new String[] { "network_device_history" };

	Object[] values;
	
	long topology = 0L;
	
	public TopologyCondition(Request request) {
		// Read once here; every other method tests this copy, not the request.
		topology = request.getTopology();
		if (0L == topology) {
			values = new Object[] {};
		} else {
			values = new Object[] { request.getTopology() };
		}
		
	}
	
	@Override
	public String conditions() {
		if (0L == topology) {
			return "";
		}
		
		return CONDITIONS;
	}

	@Override
	public Object[] values() {
		return values;
	}

	@Override
	public String[] tables() {
		if (0L == topology) {
			return new String [] {};
		}
		return TABLES;
	}

	@Override
	public boolean mandatory() {
		return 0L != topology;
	}

	@Override
	public void setTableAlias(String tablePre) {

	}

}
