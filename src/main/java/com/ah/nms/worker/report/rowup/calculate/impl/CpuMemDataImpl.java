/*
 * Rolls up CPU and memory data by calling two database functions in order, f_hmcpumemory_roll_up
 * and then f_apcpumemory_roll_up. Each call uses its own connection. Both take the same five
 * arguments, chosen by rollup mode, with the granularity translated to the functions' codes. The
 * second call runs only if the first returned true, and the job's result is the flag from the last
 * call made.
 */
package com.ah.nms.worker.report.rowup.calculate.impl;

import com.ah.common.schedule.DataBaseUtil;
import com.ah.common.schedule.GroupInfo;
import com.ah.nms.worker.report.rowup.calculate.AbstractRepoWorker;
import com.ah.nms.worker.report.rowup.calculate.INetworkDeviceError;

import java.sql.CallableStatement;
import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CpuMemDataImpl extends AbstractRepoWorker implements
		INetworkDeviceError {

	protected final Log logger = LogFactory.getLog("quartzinfo");

	public static void main(String[] args) {
	}

	@Override
	public boolean doRowUp(GroupInfo info) {
		// The HM call comes first; if it returns false, the AP call is skipped and that false is
		// returned.
		boolean ret = callHMCpuMemory(info);
		if(ret) {
			ret = callAPCpumemory(info);
		}
		return ret;
	}
	
	/**
	 * Returns JDBC's execute flag, which is true only when the call's first result is a result
	 * set. An exception thrown before execute completes leaves the flag false.
	 */
	private boolean callAPCpumemory(GroupInfo info) {
		boolean ret = false;
		Connection connection = null;
		try {
			connection = DataBaseUtil.getDBConnection();
			/*
			 * f_apcpumemory_roll_up(p_time_stamp bigint,p_time_granularity
			 * int,p_owner int,p_timezoneoffset int, p_ap_end as bigint)
			 */

			CallableStatement proc = connection
					.prepareCall("{ call f_apcpumemory_roll_up(?, ?, ?, ?, ?) }");

			// Mode 2 uses the AP start and end times, and other modes use the job start time with
			// 0 as the end.
			if (info.getRollupMode() == 2) {
				proc.setLong(1, info.getAPStartTime());
				proc.setLong(5, info.getAPEndTime());
			} else {
				proc.setLong(1, info.getStartTime());
				proc.setLong(5, 0);
			}
			proc.setInt(2, getGranularity(info));
			proc.setInt(3, info.getDamainID());
			proc.setInt(4, info.getTimeZone());
			ret = proc.execute();
			logger.debug("{ call f_apcpumemory_roll_up  successful! }");
		} catch (Exception e) {
			logger.error("{ call f_apcpumemory_roll_up(?, ?, ?, ?, ?) }", e);
			return ret;
		} finally {
			DataBaseUtil.closeConnection(connection);
		}
		return ret;
	}

	/**
	 * Takes the same arguments as the AP call but runs the HM function, and its connection is
	 * closed in finally whether or not the call fails.
	 */
	private boolean callHMCpuMemory(GroupInfo info) {
		boolean ret = false;
		Connection connection = null;
		try {
			connection = DataBaseUtil.getDBConnection();
			/*
			 * f_hmcpumemory_roll_up(p_time_stamp bigint,p_time_granularity
			 * int,p_owner int,p_timezoneoffset int, p_ap_end as bigint)
			 */
			CallableStatement proc = connection
					.prepareCall("{ call f_hmcpumemory_roll_up(?, ?, ?, ?, ?) }");
			if (info.getRollupMode() == 2) {
				proc.setLong(1, info.getAPStartTime());
				proc.setLong(5, info.getAPEndTime());
			} else {
				proc.setLong(1, info.getStartTime());
				proc.setLong(5, 0);
			}
			proc.setInt(2, getGranularity(info));
			proc.setInt(3, info.getDamainID());
			proc.setInt(4, info.getTimeZone());
			ret = proc.execute();
			logger.debug("{ call f_hmcpumemory_roll_up  successful! }");
		} catch (Exception e) {
			logger.error("{ call f_hmcpumemory_roll_up(?, ?, ?, ?, ?) }", e);
			return ret;
		} finally {
			DataBaseUtil.closeConnection(connection);
		}
		return ret;

	}

	/**
	 * Granularities 3, 4 and 5 (day, week and month) become the odd codes 3, 5 and 7 when rolling
	 * up by domain, or the even codes 4, 6 and 8 in rollup mode 2. For example, 3 in mode 2 gives
	 * 4. Any other granularity passes through unchanged.
	 */
	public int getGranularity(GroupInfo info) {
		switch (info.getGranularity()) {

		case 3: {
			if (info.getRollupMode() == 2) { // by time zone
																// Offset
				logger.info(" 4:day roll up (by timezoneoffset)  ");
				return 4;
			} else {
				logger.info(" 3:day roll up(by domain id)  ");
				return 3;
			}
		}
		case 4: {
			if (info.getRollupMode() == 2) { // by time zone
																// Offset
				logger.info(" 6:week roll up (by timezoneoffset)  ");
				return 6;
			} else {
				logger.info(" 5:week roll up(by domain id)  ");
				return 5;
			}
		}
		case 5: {
			if (info.getRollupMode() == 2) { // by time zone
																// Offset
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
