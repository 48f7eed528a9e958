/*
 * Keeps one bookkeeping row per rollup job in HM_REPO_ROLLUP_RECORD and leaves the rollup itself
 * to subclasses through doRowUp. Every method takes its key from a GroupInfo. The insert writes
 * the fields as literal SQL. The lookup binds granularity, metric group and owner as parameters.
 * The update matches on metric group, granularity, rollup mode, time zone and owner. A job's start
 * time is stored as lastchangedtime and read back as the start time.
 */
package com.ah.nms.worker.report.rowup.calculate;

import com.ah.common.schedule.DataBaseUtil;
import com.ah.common.schedule.GroupInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class AbstractRepoWorker implements IRepoWorkerLogical {

	@Override
	public boolean insertRowupRecords(GroupInfo group){
		// checktimes always starts at 0, and timestamp holds the wall-clock time of the insert in
		// milliseconds.
		String sqlStr = "INSERT INTO HM_REPO_ROLLUP_RECORD (" + 
				"checktimes," +
				"granularity," +
				"lastchangedtime," +
				"metrixgroup," +
				"owner," +
				"result," +
				"rollupmode," +
				"timezone," +
				"timestamp" +
	")" +" VALUES ("+
	"0," +
	group.getGranularity() + "," +
	group.getStartTime() + "," + 
	"'" + quoteLiteral(group.getMetricGroup()) + "'," +
	group.getDamainID() + "," +
	group.getResult() + "," +
	group.getRollupMode() + "," +
	group.getTimeZone() + "," +
	Calendar.getInstance().getTimeInMillis() + ")";
		return DataBaseUtil.executeSQL(sqlStr);
	}

	
	public GroupInfo getRowupRecords(GroupInfo group) {
		List<Object> values = new ArrayList<Object>();
		String sqlString = " select lastchangedtime, result from HM_REPO_ROLLUP_RECORD where " +
				"granularity=? and metrixgroup=? and owner = ?";
		values.add(group.getGranularity());
		values.add(group.getMetricGroup());
		values.add(group.getDamainID());

		// Only the first row is used, and the lookup does not filter on rollup mode or time zone.
		List<?> results = DataBaseUtil.executeQuery(sqlString, values.toArray(new Object[values.size()]));
		if(results.isEmpty()) {
			return null;
		}
		
		Object[] rowValues = (Object[])results.get(0);
		// These casts need the driver to return the columns as Long and Integer, or they throw
		// ClassCastException.
		Long lastchangedtime = (Long)rowValues[0];
		Integer result = (Integer)rowValues[1];
		GroupInfo gotGroup = new GroupInfo();
		gotGroup.setGranularity(group.getGranularity());
		gotGroup.setMetricGroup(group.getMetricGroup());
		gotGroup.setDamainID(group.getDamainID());
		gotGroup.setStartTime(lastchangedtime);
		gotGroup.setResult(result);
		return gotGroup;
	}

	@Override
	public boolean updateRowupRecords(GroupInfo group) {
		String sqlStr = "UPDATE HM_REPO_ROLLUP_RECORD SET " +
			" lastchangedtime = " + group.getStartTime() + ", result = " +  group.getResult() +
			" WHERE metrixgroup = '" + quoteLiteral(group.getMetricGroup()) + "' and granularity = " + group.getGranularity() + " and rollupmode = " + group.getRollupMode()
			+ " and timezone = " + group.getTimeZone() + " and owner =" + group.getDamainID();
		return DataBaseUtil.executeSQL(sqlStr);
	}

	@Override
	public boolean existRowupRecords(long domainID) {
		String sqlString = " select 1 from HM_REPO_ROLLUP_RECORD where  owner = ? ";
		List<Object> values = new ArrayList<Object>();
		values.add(domainID);
		List<?> results = DataBaseUtil.executeQuery(sqlString, values.toArray(new Object[values.size()]));
	    // True when at least one row exists for the owner, whatever its metric group or
	    // granularity.
	    return !results.isEmpty();
	}

	// doubles single quotes so the value stays inside the SQL string literal
	private static String quoteLiteral(String value) {
		// A null input stays null, which the callers' concatenation writes as the text null
		// between the quotes; for example a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}
	
}
