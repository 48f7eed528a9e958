/*
 * Filters on the device's network policy in network_device_history and treats policy 0 as no
 * filter. The constructor and the conditions, tables and mandatory methods all test the same
 * value. With 0, the condition adds no text, no value and no table, and it is not mandatory.
 */
package com.ah.nms.worker.report.refactor.condition;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.refactor.IConditionPart;

public class NetworkPolicyCondition implements IConditionPart {

	static final String CONDITIONS = "network_device_history.NetworkPolicy = ? and apMAC = network_device_history.MAC";
	static final String [] TABLES = new String [] { "network_device_history"};

	Object [] values = {};
	Request request;
	
	public NetworkPolicyCondition(Request _request) {
		request = _request;
		// values is fixed at construction, while the other methods read the request on every call.
		if (request.getNetworkPolicy() != 0L) {
			values = new Object [] { request.getNetworkPolicy() };
		}
	}
	
	@Override
	public String conditions() {
		return request.getNetworkPolicy() != 0L ? CONDITIONS : "";
	}

	@Override
	public Object[] values() {
		return values;
	}

	@Override
	public String[] tables() {
		return request.getNetworkPolicy() != 0L ? TABLES : new String [] {};
	}

	@Override
	public boolean mandatory() {
		return request.getNetworkPolicy() != 0L;
	}

	@Override
	public void setTableAlias(String tablePre) {

	}

}
