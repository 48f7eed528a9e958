/*
 * Migrates report rollup data during an upgrade. main checks whether HM_REPO_ROLLUP_RECORD already
 * has rows; if it does it returns, and otherwise it calls a database function that performs the
 * migration. A per-domain path runs upgradeForSomeDomains, then doMigration, then doDomain. For
 * each group name and each of the hour, day and week samples, it builds GroupInfo slots covering
 * the last MAX_DAY days, runs the worker's rollup on each slot and stores the result. The _V2
 * methods call three database functions instead. Errors are logged and swallowed rather than
 * rethrown.
 */
package com.ah.nms.worker.report.rowup.migration;

import com.ah.common.schedule.CheckPreviousJob;
import com.ah.common.schedule.DataBaseUtil;
import com.ah.common.schedule.GroupInfo;
import com.ah.nms.worker.report.rowup.calculate.IRepoWorkerLogical;
import com.ah.nms.worker.report.rowup.calculate.impl.BasicDataImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class Upgrade4ReportRowup implements IReportRowupMigration {
	
	/**
	 * log() writes each message both here and to standard output, while errors go to the
	 * quartzinfo logger below.
	 */
	private static final Logger restoreLogger = Logger.getLogger("restorelog");
	private static Log logger = LogFactory.getLog("quartzinfo");
	
	private static final String DEFAULT_DATE_TIME_FORMAT = "MM-dd-yyyy HH:mm:ss";
	private static DateFormat formatter = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT);
	
	// hour, day and week samples with their granularity ids
	private static final OneSample[] SAMPLES = { new OneSample(3600000L, 2),
		new OneSample(86400000L, 3),
		new OneSample(604800000L, 4) };
	
	/**
	 * Size of the lookback window in days: 8 * 86400000 = 691,200,000 ms before now, used by
	 * initialize_V2 and getGroupInfo.
	 */
	private static final int MAX_DAY = 8;

	public static void main(String[] args) {
		log("Enter into Upgrade4ReportRowup.main()");
		try {
			// Rows in the rollup record table mean the data is already in the new layout, so the
			// migration is skipped.
			if( isFrom60R1() ){
				// fresh version, do nothing.
				return;
			}
			
			// do Migration from darkar to firenze
			doMigrationFromDarkarToFirenze();
			
		} catch (Exception e) {
			logger.error("Upgrade4ReportRowup.main()", e);
		} finally {
			log("Out from Upgrade4ReportRowup.main()");
		}
	}
	
	private static boolean isFrom60R1() {
		String sql = " select count(1) from HM_REPO_ROLLUP_RECORD ";
		try {
			try (Connection connection = DataBaseUtil.getDBConnection();
					PreparedStatement stat = connection.prepareStatement(sql);) {
				try (ResultSet results = stat.executeQuery();) {
					if (results.next()) {
						// Any nonzero count returns true; a failed query falls through to false,
						// so main then attempts the migration.
						return 0 != results.getInt(1);
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Upgrade4ReportRowup.isFrom60R1()", ex);
		}

		return false;
	}
	
	@SuppressWarnings("unused")
	private static void upgradeFull_V2() {
		try {
			// 1) generate rowup records
			initialize_V2();
			// 2) create rowup job
			createRowupJob_V2();
			// 3) do rowup
			doRowup_V2();
			
		} catch (Exception ex) {
			logger.error("Upgrade4ReportRowup.upgradeFull_V2()", ex);
		}
	}
	
	private static void doMigrationFromDarkarToFirenze() {
		log("Enter into doMigrationFromDarkarToFirenze()");
		try {
			try (Connection connection = DataBaseUtil.getDBConnection();
					// use F_MIGRATION_FROM_DARKAR_TO_FIRENZE
					PreparedStatement stat = connection.prepareStatement("/*NO LOAD BALANCE*/select * from f_migration_from_darkar_to_firenze( )");) {
				
				// The result set is ignored; all the work happens inside the database function.
				stat.executeQuery();
			}
		} catch (Exception ex) {
			logger.error("Upgrade4ReportRowup.doMigrationFromDarkarToFirenze()", ex);
		}
		log("Out from doMigrationFromDarkarToFirenze()");
	}
	
	private static void initialize_V2() throws Exception{
		try (Connection connection = DataBaseUtil.getDBConnection();
				PreparedStatement stat = connection.prepareStatement("/*NO LOAD BALANCE*/select * from f_init_rowup_v2( ? )");) {
			long now = System.currentTimeMillis();
			// With now = 1,000,000,000 ms, begin = 1,000,000,000 - 691,200,000 = 308,800,000.
			long begin = now - 86400000L * MAX_DAY;
			stat.setLong(1, begin);
			stat.executeQuery();
		}
	}
	
	private static void createRowupJob_V2() throws Exception{
		try (Connection connection = DataBaseUtil.getDBConnection();
				PreparedStatement stat = connection.prepareStatement("/*NO LOAD BALANCE*/select * from f_create_rowup_job_v2( )");) {
			stat.executeQuery();
		}
	}
	
	private static void doRowup_V2() throws Exception{
		try (Connection connection = DataBaseUtil.getDBConnection();
				PreparedStatement stat = connection.prepareStatement("/*NO LOAD BALANCE*/select * from f_rowup_all_v2( )");) {
			stat.executeQuery();
		}
	}
	
	@SuppressWarnings("unused")
	private static void upgradeFull() {
		try {
			String strSQL = "SELECT id FROM HM_DOMAIN";
			List<Long> ids = DataBaseUtil.executeQuery(strSQL);

			upgradeForSomeDomains(ids);
		} catch (Exception e) {
			e.printStackTrace();
			log(e.getMessage());
		}
	}
	
	public static void upgradeForSomeDomains(List<Long> domainList) {
		log("Enter into Upgrade4ReportRowup.upgradeForSomeDomains()");
		// One instance serves every domain in the list.
		final Upgrade4ReportRowup reportRowup = new Upgrade4ReportRowup();
		
		try {
			// A null list throws here, and the exception is caught and logged below.
			log("[print statistics] It will do domains for: " + domainList.toString());
			
			// doMigration catches its own exceptions, so one failing domain does not stop the
			// rest.
			for(Long domainId : domainList){
				reportRowup.doMigration(domainId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log(e.getMessage());
		}
		log("Out from Upgrade4ReportRowup.upgradeForSomeDomains()");
	}
	
	private static void log(String message){
		// Produces lines such as "MM-dd-yyyy HH:mm:ss # Upgrade4ReportRowup # message".
		String logMessage = formatter.format(new Date()) + " # Upgrade4ReportRowup # " + message;
		System.out.println(logMessage);
		restoreLogger.info(logMessage);
	}


	@Override
	public boolean doMigration(long domainId) {
		try {		
			doDomain(domainId);
		} catch (Exception e) {
			log(e.getMessage());
			e.printStackTrace();
		}

		// Returns true even when doDomain threw.
		return true;
	}
	
	
	private GroupInfo[] getGroupInfo(long domainId, OneSample sample, String workerId) {
		long now = System.currentTimeMillis();
		long begin = now - 86400000L * MAX_DAY;
		// Each start time returned by samples() for this sample length over [begin, now] becomes
		// one GroupInfo.
		final TimeSample timeSample = new TimeSample(sample.getSample(), begin, now);

		long[] times = timeSample.samples();
		int length = times.length;
		
		GroupInfo[] groups = new GroupInfo[length];
		
		for (int i = 0; i < length; i++) {
			GroupInfo group = new GroupInfo();
			
			group.setMetricGroup(workerId);
			group.setRollupMode(1);
			// The cast truncates domain ids outside the int range.
			group.setDamainID((int)domainId);
			group.setStartTime(times[i]);
			group.setGranularity(sample.getSampleId());
			
			groups[i] = group;
		}
		
		return groups;
	}

	private  boolean doWorker(IRepoWorkerLogical worker, GroupInfo[] groups) {
		for (GroupInfo group : groups) {
			// Captured before the rollup runs, so the failure log shows the group as it was passed
			// in.
			String groupString = group.toString();
			// Looked up before the rollup, so the existing record decides below between update and
			// insert.
			GroupInfo oldGroup = worker.getRowupRecords(group);
			
			if( worker.doRowUp(group) ){
				group.setResult(/* ok */0);
			}else{
				log("Failed to do Rowup for group " + groupString);
				
				group.setResult(/* fail */1);
			}
			
			if (oldGroup != null) {
				worker.updateRowupRecords(group);
			} else {
				worker.insertRowupRecords(group);
			}
		}
		
		// Returns true whatever the individual results were; failures are recorded only in each
		// group's result.
		return true;
	}
	
	private boolean doSample(long domainId, OneWorker worker, OneSample sample){
		GroupInfo[] groups = getGroupInfo(domainId, sample, worker.getWorkerId());
		
		log("[print statistics] : It will do with domainId = " + domainId
				+ " and sample = " + sample.getSampleId() + " and group = " + worker.getWorkerId()
				+ " and count  = " + groups.length);
			
		return doWorker(worker.getWorker(), groups);
	}
	
	private  boolean doDomain(long domainId) {
		// first, check if there is some rowup records already, if yes, skip row-up.
		BasicDataImpl domainWorker = new BasicDataImpl();

		// A domain that already has rollup records is left untouched.
		if (domainWorker.existRowupRecords(domainId)) {
			log("No need do row-up for existing row-up recoreds for domainId = "	+ domainId);
			return true;
		}
		
		// groupIds
		String[][] groups = CheckPreviousJob.GroupNameList;
		// The first entry of each GroupNameList row is used as the worker or metric group id.
		String[] names = new String[groups.length];
		for (int i = 0; i < groups.length; i++) {
			names[i] = groups[i][0];
		}	

		log("[print statistics] It will do with worker count = " + names.length
				+ ", domain id = " + domainId);

		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			// Each group name gets its own BasicDataImpl worker, shared across its three samples.
			OneWorker worker = new OneWorker(name, new BasicDataImpl());
			
			// Runs the hour (3,600,000 ms, id 2), day (86,400,000 ms, id 3) and week (604,800,000
			// ms, id 4) samples in that order.
			for( OneSample sample : SAMPLES ){
				doSample(domainId, worker, sample);
			}
		}

		return true;
	}
}
