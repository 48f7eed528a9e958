/*
 * Rolls up a metric group by looking up its name in CheckPreviousJob.GroupNameList, where each row
 * holds a group name followed by database function names. It calls each function in order with the
 * job's start time, mapped granularity, owner, time zone and 0. Each function's boolean result
 * decides whether the next one runs. So the group succeeds only if every call returns true or
 * returns no row. The start time is passed even in rollup mode 2.
 */
package com.ah.nms.worker.report.rowup.calculate.impl;

import com.ah.common.schedule.CheckPreviousJob;
import com.ah.common.schedule.DataBaseUtil;
import com.ah.common.schedule.GroupInfo;
import com.ah.nms.worker.report.rowup.calculate.AbstractRepoWorker;
import com.ah.nms.worker.report.rowup.calculate.INetworkDeviceError;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public  class BasicDataImpl extends AbstractRepoWorker implements
		INetworkDeviceError {

	protected final Log logger = LogFactory.getLog("quartzinfo");
	public static final String NAME = "BasicDataImpl";

	public BasicDataImpl() {
	}

	/**
	 * Prints each group name, its row length and its function names.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < CheckPreviousJob.GroupNameList.length; i++) {
			System.out.println(CheckPreviousJob.GroupNameList[i][0]);
			System.out.println("------------------ "
					+ CheckPreviousJob.GroupNameList[i].length
					+ " ------------------");
			for (int j = 1; j < CheckPreviousJob.GroupNameList[i].length; j++) {
				System.out.println(CheckPreviousJob.GroupNameList[i][j]);
			}
			System.out.println();
		}
	}

	@Override
	public boolean doRowUp(GroupInfo info) {
		Connection connection = null;
		String functionName = "";
		// An unknown metric group has no functions to run and fails.
		int nameIndex = getMetricNameIndex(info.getMetricGroup());
		boolean ret = nameIndex >= 0;

		// The ret check comes first, so an index of -1 never reaches the array; a row holding only
		// a name runs nothing and returns true.
		for (int j = 1; ret && j < CheckPreviousJob.GroupNameList[nameIndex].length; j++) {
			functionName = CheckPreviousJob.GroupNameList[nameIndex][j];
			try {
				// Each function gets a fresh connection, which is closed in the finally block
				// before the next one.
				connection = DataBaseUtil.getDBConnection();
				PreparedStatement stat = connection.prepareStatement("/*NO LOAD BALANCE*/select * from "
								+ functionName
								+ "(?, ?, ?, ?, ?)  as result");

				stat.setObject(1, info.getStartTime());
				stat.setObject(2, getGranularity(info));
				stat.setObject(3, info.getDamainID());
				stat.setObject(4, info.getTimeZone());
				stat.setObject(5, 0);

				ResultSet rs = stat.executeQuery();
				// With no row, ret keeps its value. A null first column fails unboxing and a
				// non-Boolean fails the cast, and both end in the catch as false.
				if (rs.next()) {
					// A false result or a failure stops the group and fails it.
					ret = (Boolean) rs.getObject(1);
				}
				
				logger.debug("{ call " + functionName + "  successful! }");
			} catch (Exception e) {
				logger.error("{ call " + functionName
						+ "(?, ?, ?, ?, ?) }", e);
				ret = false;
			} finally {
				DataBaseUtil.closeConnection(connection);
			}
		}
		return ret;
	}

	private int getMetricNameIndex(String metricName) {
		return getCommonNameIndex(metricName);
	}

	private int getCommonNameIndex(String metricName) {
		int nameIndex = -1;

		// Names match ignoring case, and the first matching row wins.
		for (int i = 0; i < CheckPreviousJob.GroupNameList.length; i++) {
			if (CheckPreviousJob.GroupNameList[i][0]
					.equalsIgnoreCase(metricName)) {
				nameIndex = i;
				break;
			}
		}
		return nameIndex;
	}

	/**
	 * Granularities 3, 4 and 5 become codes 3 to 8 by rollup mode; for example, 5 gives 8 in mode
	 * 2 and 7 otherwise.
	 */
	public int getGranularity(GroupInfo info) {
		switch (info.getGranularity()) {

		case 3: {
			if (info.getRollupMode() == 2) {
				logger.info(" 4:day roll up (by timezoneoffset)  ");
				return 4;
			} else {
				logger.info(" 3:day roll up(by domain id)  ");
				return 3;
			}
		}
		case 4: {
			if (info.getRollupMode() == 2) {
				logger.info(" 6:week roll up (by timezoneoffset)  ");
				return 6;
			} else {
				logger.info(" 5:week roll up(by domain id)  ");
				return 5;
			}
		}
		case 5: {
			if (info.getRollupMode() == 2) {
				logger.info(" 8:month roll up (by timezoneoffset)  ");
				return 8;
			} else {
				logger.info(" 7:month roll up(by domain id)  ");
				return 7;
			}
		}
		}

		return info.getGranularity();
	}
}
