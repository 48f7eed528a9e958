/*
 * Exercises the queue-fed rollup worker and its helpers. That covers WorkerMgr receiving jobs from
 * a JMS queue or a BasicQueue, each group's doRowUp through MetricFactory, and
 * DefaultResponseImlp's job handling. It also covers the upgrade and data-clean entry points and
 * the time zone shift in Utils. Jobs are GroupInfo objects built by job. Their effect is read from
 * the rolled-up tables and from hm_repo_rollup_record, whose lastchangedtime, result and
 * rollupmode are compared. WorkerMgr is a singleton configured once in worker, and its queue,
 * receive factory and signal carry over between tests.
 */
package com.ah.nms.worker.report;

import static com.ah.nms.worker.report.RollupPassTest.DAY;
import static com.ah.nms.worker.report.RollupPassTest.HOUR;
import static com.ah.nms.worker.report.RollupPassTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.LogFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ah.common.schedule.GroupInfo;
import com.ah.common.schedule.tranmit.BasicQueue;
import com.ah.nms.worker.report.rowup.calculate.MetricFactory;
import com.ah.nms.worker.report.rowup.calculate.WorkerMgr;
import com.ah.nms.worker.report.rowup.calculate.tranmit.ActiveMQResponseImpl;
import com.ah.nms.worker.report.rowup.calculate.tranmit.DefaultResponseImlp;
import com.ah.nms.worker.report.rowup.migration.ReportRowupDataClean;
import com.ah.nms.worker.report.rowup.migration.Upgrade4ReportRowup;

/** The queue-fed rollup worker, its workers, the upgrade, the data clean and the time zone shift. */
public class RollupWorkerTest extends ReportTestBase {

	/**
	 * 200 days from the epoch, a UTC midnight.
	 */
	static final long D = 200 * DAY;
	/**
	 * On day D owner 1 has 100 and 20 bytes for C1 and 3 for C2. Owner 2's 7,000 stays out of
	 * owner 1's jobs.
	 */
	static final String CLIENT_HOURS = "insert into hm_repo_client_data_hour (owner, timestamp, clientmac, rx24framebytecount) values (1, "
			+ (D + HOUR) + ", 'C1', 100), (1, " + (D + 5 * HOUR) + ", 'C1', 20), (1, " + (D + 5 * HOUR) + ", 'C2', 3), (2, "
			+ (D + HOUR) + ", 'C1', 7000)";
	static final String CLIENT_DAYS = "select owner, timestamp, clientmac, rx24framebytecount from hm_repo_client_data_date order by 1, 3";
	/**
	 * C1 gets 120 = 100+20 and C2 gets 3, both on day D.
	 */
	static final List<String> OWNER1_DAY = Arrays.asList("1|" + D + "|C1|120", "1|" + D + "|C2|3");
	static final String RECORDS = "select metrixgroup, granularity, lastchangedtime, owner, result, rollupmode from hm_repo_rollup_record order by 1, 2";

	@BeforeClass
	public static void worker() {
		WorkerMgr.getInstance().setLogger(LogFactory.getLog(WorkerMgr.class));
		// The path is relative, so tests must run from the project root.
		WorkerMgr.getInstance().setConfigurePath("src/main/webapp/WEB-INF/MetricFactory.xml");
	}

	static GroupInfo job(String group, int granularity, int owner, long start) {
		GroupInfo job = new GroupInfo();
		job.setMetricGroup(group);
		job.setGranularity(granularity);
		// The owner domain of the job.
		job.setDamainID(owner);
		job.setStartTime(start);
		job.setRollupMode(1);
		return job;
	}

	/** Runs the receive loop until the day rows of owner 1 are there, then stops it. */
	static void receiveUntilRolledUp(boolean stopWithWorkerMgr) throws Exception {
		// The signal is set before the loop starts; clearing it is one of the two ways used to end
		// the loop.
		WorkerMgr.getInstance().setSignal(true);
		Thread loop = new Thread(() -> WorkerMgr.getInstance().receive(null));
		loop.start();
		// Polls up to 100 times at 100 ms, about 10 s, until any rollup record exists. It does not
		// check the rows, which the caller does.
		for (int i = 0; i < 100 && query("select 1 from hm_repo_rollup_record").isEmpty(); i++) {
			Thread.sleep(100);
		}
		if (stopWithWorkerMgr) {
			// Both endings are exercised: WorkerMgr.stop, or clearing the signal and interrupting
			// the thread.
			WorkerMgr.getInstance().stop();
		} else {
			WorkerMgr.getInstance().setSignal(false);
			loop.interrupt();
		}
		loop.join(10000);
		// Fails if the loop is still running 10 s after being told to stop.
		assertFalse(loop.isAlive());
	}

	@Test
	public void jobFromTheJmsQueueIsRolledUpAndRecorded() throws Exception {
		sql(CLIENT_HOURS);
		String broker = "vm://i5rollup?broker.persistent=false&broker.useJmx=false";
		Connection connection = new ActiveMQConnectionFactory(broker).createConnection();
		try {
			// sent as the management server does (stubs/.../ManagementServerSender)
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The job goes out as a Java-serialized GroupInfo inside a BytesMessage on the queue
			// my-queue.
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(job("ClientDataImpl", 3, 1, D));
			}
			BytesMessage message = session.createBytesMessage();
			message.writeBytes(bytes.toByteArray());
			// The message is sent before the receiver starts, so the queue holds it until receive
			// picks it up. The connection stays open until then.
			session.createProducer(session.createQueue("my-queue")).send(message);
			// The address is set before the response factory is created and installed.
			ActiveMQResponseImpl.setMqAddress(broker);
			WorkerMgr.getInstance().setReceiveFactory(new ActiveMQResponseImpl());
			receiveUntilRolledUp(true);
		} finally {
			connection.close();
		}
		assertEquals(OWNER1_DAY, rows(CLIENT_DAYS));
		// The record holds the group, day granularity 3, the job's start D, owner 1, result 0 and
		// rollup mode 1.
		assertEquals(Arrays.asList("ClientDataImpl|3|" + D + "|1|0|1"), rows(RECORDS));
	}

	@Test
	public void jobFromTheBasicQueueIsRolledUpOnThePool() throws Exception {
		sql(CLIENT_HOURS);
		BasicQueue queue = new BasicQueue();
		// The job is queued before the loop starts, as in the JMS test.
		queue.put(job("ClientDataImpl", 3, 1, D));
		WorkerMgr.getInstance().setQueue(queue);
		WorkerMgr.getInstance().setReceiveFactory(new DefaultResponseImlp());
		receiveUntilRolledUp(false);
		assertEquals(OWNER1_DAY, rows(CLIENT_DAYS));
		assertEquals(Arrays.asList("ClientDataImpl|3|" + D + "|1|0|1"), rows(RECORDS));
	}

	@Test
	public void unknownGroupAndFailedFunctionAreNotRecordedAndAnOlderJobLeavesTheRecord() throws Exception {
		// A negative hour row for the CPU/memory group lets a check constraint on its day table
		// make that group fail. The ClientDataImpl record already stands at D + DAY.
		sql(CLIENT_HOURS, "insert into hm_repo_hmcpumem_hour values (1, " + (D + HOUR) + ", -1, 5)",
				"insert into hm_device_stats_hour (owner, timestamp, averagecpu) values (1, " + (D + HOUR) + ", 5)",
				"insert into hm_repo_rollup_record (granularity, lastchangedtime, metrixgroup, owner, result, rollupmode, timezone) "
						+ "values (3, " + (D + DAY) + ", 'ClientDataImpl', 1, 0, 1, 0)");
		DefaultResponseImlp response = new DefaultResponseImlp();
		// an unknown group (or none) rolls nothing up
		assertFalse(response.executeDBQuery(job("NoSuchImpl", 3, 1, D)));
		assertFalse(response.executeDBQuery(job(null, 3, 1, D)));
		// Neither call wrote any rows.
		assertEquals(Arrays.asList(), rows(CLIENT_DAYS));
		// the first of the group's two functions fails: the job fails
		sql("alter table hm_repo_hmcpumem_date add constraint no_negative check (cpuusage >= 0)");
		try {
			assertFalse(response.executeDBQuery(job("CpuMemDataImpl", 3, 1, D)));
		} finally {
			sql("alter table hm_repo_hmcpumem_date drop constraint no_negative");
		}
		// rolled up, but the record already stands at a later day
		assertTrue(response.executeDBQuery(job("ClientDataImpl", 3, 1, D)));
		assertEquals(OWNER1_DAY, rows(CLIENT_DAYS));
		// The job at D succeeds, yet the record keeps the later D + DAY rather than D.
		assertEquals(Arrays.asList("ClientDataImpl|3|" + (D + DAY) + "|1|0|1"), rows(RECORDS));
	}

	@Test
	public void eachWorkerRollsItsGroupUp() throws Exception {
		String[][] families = { { "ClientDataImpl", "hm_repo_client_data", "rx24framebytecount" },
				{ "AppDataImpl", "hm_repo_app_data", "bytes" }, { "NetworkDeviceImpl", "hm_repo_network_interface", "rx24framecount" },
				{ "NetworkDeviceImpl", "hm_repo_port_interface", "rxframecount" }, { "NetworkPortImpl", "hm_repo_switch_period", "rxbytescount" },
				{ "SlaDataImpl", "hm_repo_newsla_stats", "aptotal_red" }, { "CpuMemDataImpl", "hm_repo_hmcpumem", "cpuusage" },
				{ "CpuMemDataImpl", "hm_device_stats", "maxcpu" } };
		for (String[] f : families) {
			// Owner 1 has 10 and 30 on two days of the week starting at D. Owner 2's 99 is not
			// part of owner 1's job.
			sql("insert into " + f[1] + "_date (owner, timestamp, " + f[2] + ") values (1, " + (D + DAY) + ", 10), (1, "
					+ (D + 3 * DAY) + ", 30), (2, " + (D + DAY) + ", 99)");
		}
		for (String group : new String[] { "ClientDataImpl", "AppDataImpl", "NetworkDeviceImpl", "NetworkPortImpl", "SlaDataImpl", "CpuMemDataImpl" }) {
			// Granularity 4 rolls owner 1's day rows into one week row at the job's start D.
			assertTrue(group, MetricFactory.getLogicalService(group).doRowUp(job(group, 4, 1, D)));
		}
		// counters are summed, the HM CPU averaged and the AP maximum CPU maximised over the week
		for (String[] f : families) {
			// The sum is 10+30 = 40, the average is (10+30)/2 = 20, and the maximum is 30.
			String expected = f[2].equals("cpuusage") ? "20" : f[2].equals("maxcpu") ? "30" : "40";
			assertEquals(f[1], Arrays.asList("1|" + D + "|" + expected), rows("select owner, timestamp, round(" + f[2] + "::numeric) from " + f[1] + "_week"));
		}
	}

	@Test
	public void hourJobFailsWhenItsHourIsRefused() throws Exception {
		String[][] families = { { "ClientDataImpl", "hm_repo_client_data", "rx24framebytecount" },
				{ "NetworkDeviceImpl", "hm_repo_network_interface", "rx24framecount" }, { "NetworkPortImpl", "hm_repo_switch_period", "rxbytescount" } };
		for (String[] f : families) {
			// A -1 base row at D, plus a constraint that makes the hour table refuse it.
			sql("insert into " + f[1] + " (owner, timestamp, " + f[2] + ") values (1, " + D + ", -1)",
					"alter table " + f[1] + "_hour add constraint no_negative check (" + f[2] + " >= 0)");
			try {
				// the first call (granularity 1) passes, the hour's own call is refused
				assertFalse(f[0], MetricFactory.getLogicalService(f[0]).doRowUp(job(f[0], 2, 1, D)));
			} finally {
				sql("alter table " + f[1] + "_hour drop constraint no_negative");
			}
		}
	}

	@Test
	public void upgradeRollsTheLastDaysUpForDomainsWithoutRecords() throws Exception {
		// hour is a week back, floored to the hour. day and week are floored from it to a UTC day
		// and to a 7-day block counted from the epoch.
		long hour = (System.currentTimeMillis() - 7 * DAY) / HOUR * HOUR, day = hour / DAY * DAY, week = hour / (7 * DAY) * 7 * DAY;
		String base = "insert into hm_repo_client_data (owner, timestamp, clientmac, rx24framebytecount) values ";
		// Domain 5 has 10 and 20, ten minutes apart, in one hour. Domain 6 already has an hour
		// record and must be left alone.
		sql(base + "(5, " + hour + ", 'C1', 10), (5, " + (hour + 600000) + ", 'C1', 20), (6, " + hour + ", 'C1', 99)",
				"insert into hm_repo_rollup_record (granularity, lastchangedtime, metrixgroup, owner, result) values (2, 0, 'ClientDataImpl', 6, 0)");
		Upgrade4ReportRowup.upgradeForSomeDomains(Arrays.asList(5L, 6L));
		for (String table : new String[] { "hour", "date", "week" }) {
			long time = table.equals("hour") ? hour : table.equals("date") ? day : week;
			// Domain 5 gets 30 = 10+20 at hour, day and week, and domain 6's 99 is not rolled up.
			assertEquals(Arrays.asList("5|" + time + "|30"),
					rows("select owner, timestamp, rx24framebytecount from hm_repo_client_data_" + table));
		}
		// a record per group and granularity, all ok; domain 6 already had one and was left alone
		assertEquals(Arrays.asList("5|2|6|0", "5|3|6|0", "5|4|6|0", "6|2|1|0"),
				rows("select owner, granularity, count(*), max(result) from hm_repo_rollup_record group by 1, 2 order by 1, 2"));

		// main migrates only a database without records
		sql("insert into hm_domain values (7)", base + "(7, " + hour + ", 'C1', 40)");
		// Records from domains 5 and 6 exist, so this run writes nothing for domain 7.
		Upgrade4ReportRowup.main(new String[0]);
		assertEquals(Arrays.asList("0"), rows("select count(*) from hm_repo_client_data_hour where owner = 7"));
		sql("truncate hm_repo_rollup_record");
		// With the record table empty, main migrates domain 7, which is listed in hm_domain. It
		// writes that domain's hour row of 40 and six records at granularity 2.
		Upgrade4ReportRowup.main(new String[0]);
		assertEquals(Arrays.asList("7|" + hour + "|40"), rows("select owner, timestamp, rx24framebytecount from hm_repo_client_data_hour where owner = 7"));
		assertEquals(Arrays.asList("7|6|0"), rows("select owner, count(distinct metrixgroup), max(result) from hm_repo_rollup_record"
				+ " where granularity = 2 group by 1"));
	}

	@Test
	public void dataCleanDeletesOldRowsOrOneDomain() throws Exception {
		String[] tables = { "hm_repo_client_data_hour", "hm_repo_client_data_date", "hm_repo_app_data_week", "hm_repo_switch_period_month" };
		for (String table : tables) {
			sql("insert into " + table + " (owner, timestamp) values (1, 100), (1, 300), (2, 100), (2, 300)");
		}
		sql("insert into hm_repo_rowup_log (owner, timestamp) values (1, 100), (1, 300)",
				"insert into hm_repo_rollup_record (granularity, metrixgroup, owner) values (2, 'ClientDataImpl', 1), (2, 'ClientDataImpl', 2)");
		// hour rows before 200, day rows before 400, week rows (and the log) before 200; month rows kept
		ReportRowupDataClean.cleanAllForTimestamp(200L, 400L, 200L, 0L);
		String counts = "select (select count(*) from hm_repo_client_data_hour), (select count(*) from hm_repo_client_data_date),"
				+ " (select count(*) from hm_repo_app_data_week), (select count(*) from hm_repo_switch_period_month),"
				+ " (select count(*) from hm_repo_rowup_log), (select count(*) from hm_repo_rollup_record)";
		// Counts: hour 2 (both 300 rows), day 0, week 2, month 4, log 1 and records 2.
		assertEquals(Arrays.asList("2|0|2|4|1|2"), rows(counts));
		// domain 1 is removed everywhere but in the rollup log
		ReportRowupDataClean.cleanAllWithDomain(1L);
		// Domain 1's rows go from the hour, week and month tables, and its record goes too, while
		// the log keeps its row.
		assertEquals(Arrays.asList("1|0|1|2|1|1"), rows(counts));
		assertEquals(Arrays.asList("2"), rows("select distinct owner from hm_repo_switch_period_month"));

		// main keeps 7 days of hours and 28 of days, AP CPU/memory hours too
		long now = System.currentTimeMillis();
		// Each pair has one row just past the limit and one inside it: 8 and 6 days for hours, 29
		// and 27 for days, 40 and 6 for device stats hours.
		sql("insert into hm_repo_client_data_hour (owner, timestamp) values (3, " + (now - 8 * DAY) + "), (3, " + (now - 6 * DAY) + ")",
				"insert into hm_repo_client_data_date (owner, timestamp) values (3, " + (now - 29 * DAY) + "), (3, " + (now - 27 * DAY) + ")",
				"insert into hm_device_stats_hour (owner, timestamp) values (3, " + (now - 40 * DAY) + "), (3, " + (now - 6 * DAY) + ")");
		ReportRowupDataClean.main(new String[0]);
		// Only the newer row of each pair is left.
		assertEquals(Arrays.asList((now - 6 * DAY) + "", (now - 27 * DAY) + "", (now - 6 * DAY) + ""), rows("select timestamp from hm_repo_client_data_hour"
				+ " where owner = 3 union all select timestamp from hm_repo_client_data_date where owner = 3"
				+ " union all select timestamp from hm_device_stats_hour"));
	}

	@Test
	public void airtimeIsSummedLikeItsCollectPeriod() throws Exception {
		String[] families = { "hm_repo_client_data", "hm_repo_network_interface", "hm_repo_port_interface" };
		for (String family : families) {
			// Two base rows ten minutes apart in the hour starting at D, each with period 300.
			sql("insert into " + family + " (owner, timestamp, collectperiod, rx24airtime, tx5airtime) values (1, " + D + ", 300, 100, 1.5), (1, "
					+ (D + 600000) + ", 300, 200, 2)");
		}
		// Both functions roll the base rows of hour D into the hour tables;
		// f_network_device_roll_up covers both interface families.
		sql("select f_client_data_roll_up(" + D + ", 2, 1, 0, 0), f_network_device_roll_up(" + D + ", 2, 1, 0, 0)");
		for (String family : families) {
			// Airtime sums the same way as the period: 300+300 = 600, 100+200 = 300 and 1.5+2 =
			// 3.5.
			assertEquals(family, Arrays.asList("600|300|3.5"), rows("select collectperiod, rx24airtime, tx5airtime from " + family + "_hour"));
		}
	}

	@Test
	public void timeZoneChangeShiftsTheDomainsRollupStart() throws Exception {
		// Both domains start at 36,000,000 ms, which is 10:00.
		sql("insert into hm_repo_rowup_status (owner, groupname, starttime) values (1, 'ClientDataImpl', 36000000), (2, 'ClientDataImpl', 36000000)");
		// Moving domain 1 from GMT+8 to GMT+5 shifts its start back 3 hours: 36,000,000 -
		// 10,800,000 = 25,200,000. Domain 2 is untouched.
		assertTrue(Utils.updateDomainTimezone(1, "(GMT+08:00) Beijing", "(GMT+05:00) Tashkent"));
		assertEquals(Arrays.asList("1|25200000", "2|36000000"), rows("select owner, starttime from hm_repo_rowup_status order by 1"));
	}
}
