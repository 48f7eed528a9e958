package com.ah.common.schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * The rollup groups and their last recorded rollup.
 */
public class CheckPreviousJob {

	/**
	 * One row per metric group: the group name (the name of its worker class), then the database
	 * functions that roll it up, called in this order.
	 */
	public static final String[][] GroupNameList = {
		{ "ClientDataImpl", "f_client_data_roll_up" },
		{ "AppDataImpl", "f_app_data_roll_up" },
		{ "NetworkDeviceImpl", "f_network_device_roll_up" },
		{ "NetworkPortImpl", "f_network_port_roll_up" },
		{ "SlaDataImpl", "f_newsla_stats_roll_up" },
		{ "CpuMemDataImpl", "f_hmcpumemory_roll_up", "f_apcpumemory_roll_up" } };

	/**
	 * Last lastchangedtime recorded in HM_REPO_ROLLUP_RECORD for the group; 0 when there is no
	 * record. Rollup mode 2 records are shared by all owners, so they are not matched on owner.
	 */
	@SuppressWarnings("rawtypes")
	public static long getLatestUpdateTimeFromRecordTable(GroupInfo group) {
		// Values are bound in the order they are added, so owner comes last to match its trailing
		// ?.
		String sql = "select max(lastchangedtime) from HM_REPO_ROLLUP_RECORD where metrixgroup = ? and granularity = ? and rollupmode = ? and timezone = ?";
		List<Object> values = new ArrayList<Object>();
		values.add(group.getMetricGroup());
		values.add(group.getGranularity());
		values.add(group.getRollupMode());
		values.add(group.getTimeZone());
		// Mode 2 rows are shared across owners, so they carry no owner condition.
		if (group.getRollupMode() != 2) {
			sql += " and owner = ?";
			values.add(group.getDamainID());
		}
		List rows = DataBaseUtil.executeQuery(sql, values.toArray());
		// max() over no matching rows gives a single null, so no record and a failed query both
		// give 0.
		Object last = rows.isEmpty() ? null : ((Object[]) rows.get(0))[0];
		return last == null ? 0L : ((Number) last).longValue();
	}
}
