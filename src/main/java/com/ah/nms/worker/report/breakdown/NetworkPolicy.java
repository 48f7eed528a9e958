/*
 * Groups results by the network policy of each device's current history record, joining CWP to get
 * the policy's name. Only history rows with no end timestamp match, so each device contributes
 * just its open record.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.nms.worker.report.BreakDown;

public class NetworkPolicy extends BreakDown {

	@Override
	public String breakDownKey() {
		return "network_device_history.NetworkPolicy";
	}

	@Override
	public String countGroupBy() {
		return "network_device_history.NetworkPolicy";
	}

	@Override
	public String groupBy() {
		return "network_device_history.NetworkPolicy, CWP.CWPname";
	}

	@Override
	public String tables() {
		return ", CWP, network_device_history"; 
	}

	@Override
	public String join() {
		return " and network_device_history.NetworkPolicy = CWP.id and apMAC = network_device_history.MAC and network_device_history.endTimeStamp is null";
	}
	
	@Override
	public Object[] columns() {
		return COLUMNs;
	}

	private static final Object[] COLUMNs = new Object[] { "id", null };
	
	public static final NetworkPolicy INSTANCE = new NetworkPolicy();


}
