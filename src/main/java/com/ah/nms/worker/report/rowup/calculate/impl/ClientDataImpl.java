/*
 * Rolls up client data through the database function f_client_data_roll_up. For every granularity
 * except 2 it makes one call, choosing the time arguments by rollup mode. For granularity 2 it
 * makes two calls on one connection: first with granularity code 1, then with the job's own
 * granularity if the first call produced a result set. Success is JDBC's execute flag from the
 * last call made, and it is false on any exception.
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

public class ClientDataImpl extends AbstractRepoWorker implements INetworkDeviceError {
	protected final Log logger = LogFactory.getLog("quartzinfo");

	public ClientDataImpl() {
	}

	public static void main(String[] args) {
	}

	@Override
	public boolean doRowUp(GroupInfo info) {
		boolean ret = false;
		Connection connection = null;
		try {
			connection = DataBaseUtil.getDBConnection();

			if (info.getGranularity() != 2) {
				/*
				 * f_client_data_roll_up(p_time_stamp bigint,p_time_granularity
				 * int,p_owner int,p_timezoneoffset int, p_ap_end bigint )
				 */
				CallableStatement proc = connection
						.prepareCall("{ call f_client_data_roll_up(?, ?, ?, ?, ?) }");
				// Mode 2 passes the AP start and end times, and other modes pass the start time
				// with 0 as the end.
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
				logger.debug("{ call f_client_data_roll_up  successful! }");
			} else {
				// Hour
				// first: data => client table.
				CallableStatement proc = connection
				.prepareCall("{ call f_client_data_roll_up(?, ?, ?, ?, ?) }");
				// This path ignores the rollup mode and always passes the job start time, with 0
				// as the end.
				proc.setLong(1, info.getStartTime());
				proc.setInt(2, 1);
				proc.setInt(3, info.getDamainID());
				proc.setInt(4, info.getTimeZone());
				proc.setLong(5,0);

				ret = proc.execute();
				// execute is true only when the call's first result is a result set, so the second
				// step runs only in that case.
				if (ret) {
					// second: client table => client_minute, => client_hour
					proc = connection
							.prepareCall("{ call f_client_data_roll_up(?, ?, ?, ?, ?) }");
					proc.setLong(1, info.getStartTime());
					// Granularity 2 has no entry in the mapping, so 2 is passed through here.
					proc.setInt(2, getGranularity(info));
					proc.setInt(3, info.getDamainID());
					proc.setInt(4, info.getTimeZone());
					proc.setLong(5,0);

					ret = proc.execute();
					logger.debug("{ call f_client_data_roll_up  successful! }");
				}
			}
		} catch (Exception e) {
			logger
					.error(
							"{ call f_client_data_roll_up(?, ?, ?, ?, ?) }",
							e);
			ret = false;
		} finally {
			DataBaseUtil.closeConnection(connection);
		}
		return ret;
	}

	/**
	 * Maps 3, 4 and 5 to day, week and month codes; for example, 3 gives 4 in rollup mode 2 and 3
	 * otherwise.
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
