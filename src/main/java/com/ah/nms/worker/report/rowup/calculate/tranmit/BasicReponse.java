/*
 * Shared rollup step for the response implementations: executeDBQuery runs a group's rollup and,
 * on success, records its progress. It finds the IRepoWorkerLogical for the group's metric group
 * through MetricFactory and calls doRowUp. It then compares the group's start time with the latest
 * time stored for that group. Rollup mode 2 writes the record with hand-built SQL. Other modes
 * delegate the update or insert to the service. Subclasses decide how GroupInfo objects arrive and
 * are scheduled.
 */
package com.ah.nms.worker.report.rowup.calculate.tranmit;

import com.ah.common.schedule.CheckPreviousJob;
import com.ah.common.schedule.DataBaseUtil;
import com.ah.common.schedule.GroupInfo;
import com.ah.common.schedule.tranmit.IBasicResponse;
import com.ah.nms.worker.report.rowup.calculate.IRepoWorkerLogical;
import com.ah.nms.worker.report.rowup.calculate.MetricFactory;
import com.ah.nms.worker.report.rowup.calculate.WorkerMgr;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;

public abstract class BasicReponse implements IBasicResponse {

	/**
	 * Taken from the WorkerMgr singleton when each instance is created.
	 */
	protected final Log logger = WorkerMgr.getInstance().getLogger();

	/**
	 * Runs the rollup for the group and, on success, updates the rollup
	 * record table.
	 */
	public boolean executeDBQuery(GroupInfo group) {
		boolean ret = false;

		IRepoWorkerLogical service = MetricFactory
				.getLogicalService(String.valueOf(group.getMetricGroup()));
		// An unknown metric group leaves ret false, so the failure branch at the end logs it as
		// unsuccessful.
		if (service == null) {
			logger.error("Can't find the : " + group.getMetricGroup()
					+ " service implemention ");
		} else {
			ret = service.doRowUp(group);
		}
		if (ret) {
			// Locks on this instance, so the read of the latest time and the following write do
			// not interleave between threads that share this response object.
			synchronized (this) {
				long latestUpdateTime = CheckPreviousJob
						.getLatestUpdateTimeFromRecordTable(group);

				// The record only moves forward. For example, if the recorded time is 1000, a
				// start time of 900 or 1000 writes nothing, while 1100 updates the record.
				if (latestUpdateTime >= group.getStartTime()) { 
					logger.warn("Rollup seccussful and don't need update    : "
							+ group.toString()
							+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(latestUpdateTime)));
				} else {
					// Mode 2 rows are matched by metric group, granularity, rollup mode and time
					// zone.
					if(group.getRollupMode()==2){
						String sqlStr;
						// A recorded time above 0 means a row exists and is updated. 0 or less
						// leads to an insert.
						if (latestUpdateTime > 0L) {
							// Single quotes in the metric group are doubled so the value stays
							// inside the SQL string literal.
							sqlStr = "UPDATE HM_REPO_ROLLUP_RECORD SET lastchangedtime = "
									+ group.getStartTime()
									+ " WHERE metrixgroup = '"
									+ String.valueOf(group.getMetricGroup()).replace("'", "''")
									+ "' and granularity = "
									+ group.getGranularity()
									+ " and rollupmode = "
									+ group.getRollupMode()
									+ " and timezone = "
									+ group.getTimeZone();
						} else {
							// New rows get checktimes 0, owner 3, result 1 and the current time in
							// milliseconds as timestamp.
							sqlStr = "INSERT   INTO HM_REPO_ROLLUP_RECORD (checktimes,granularity,lastchangedtime,metrixgroup,owner,result,rollupmode,timezone,timestamp) VALUES (0,"
									+ group.getGranularity()
									+ ","
									+ group.getStartTime()
									+ ",'"
									+ String.valueOf(group.getMetricGroup()).replace("'", "''")
									+ "',3,1,"
									+ group.getRollupMode()
									+ "," + group.getTimeZone() + "," + Calendar.getInstance().getTimeInMillis()+ ")";
						}
						DataBaseUtil.executeSQL(sqlStr);
					} else {
						if (latestUpdateTime > 0L) {
							service.updateRowupRecords(group);
						} else {
							service.insertRowupRecords(group);
						}
					}	
					// Granularity 8 writes no success log.
					if(group.getGranularity() !=8){
						logger.warn("Rollup seccussful and update records table : "
								+ group.toString());
					}

				}

			}

		} else {
			logger.error("Worker rollup UN seccussful: " + group.toString());
		}

		return ret;
	}

}
