package com.ah.nms.worker.report.refactor.condition;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.refactor.IConditionPart;

import java.util.Date;

/*
 * Restricts network_device_history to the current row of each device
 * (endTimeStamp is null), so that each device is matched only once.
 * Only needed when some device filter is present in the request.
 */
public class DeviceHistoryTimeStampCondition implements IConditionPart {

	static final String CONDITIONS = " apMAC = network_device_history.MAC and (network_device_history.endTimeStamp is null)";
	static final String [] TABLES = new String [] { "network_device_history"};
	
	Request request;
	Object [] values;
	
	public DeviceHistoryTimeStampCondition(Request _request) {
		request = _request;
		
		String startTime = Request.FORMAT.format(new Date(request.getStartTime()));
		String endTime 	 = Request.FORMAT.format(new Date(request.getEndTime()));
		
		// These formatted times are built here but never returned; values() always gives an empty
		// array.
		values = new Object [] { startTime, endTime };
	}

	@Override
	public String conditions() {
		return CONDITIONS;

	}

	@Override
	public Object[] values() {
		// The condition has no placeholders, so it binds nothing.
		return new Object [] {};
	}

	@Override
	public String[] tables() {
		return TABLES;
	}
	
	/**
	 * True when any device filter is set. A network policy of 0 counts as unset.
	 */
	private boolean need () {
		return request.getMac() != null 
				|| request.getDeviceModel() != null 
				|| request.getDeviceType()!= null
				|| (request.getNetworkPolicy() != null && request.getNetworkPolicy()!= 0L)
				|| request.getTag1() != null
				|| request.getTag2() != null
				|| request.getTag3() != null
				|| request.getTopology() != null;
	}

	@Override
	public boolean mandatory() {
		// Left out entirely when no device filter is present.
		return need();
	}

	@Override
	public void setTableAlias(String tablePre) {
	
	}

}
