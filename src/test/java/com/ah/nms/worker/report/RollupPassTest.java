/*
 * Drives the report rollups against real tables, in three ways: the whole hourly pass, the pass
 * steps run one at a time, and the application rollup alone. Tests seed hour, day and base rows
 * with sql and appHour, run the rollup, then compare query output flattened by rows. Progress is
 * kept in hm_repo_rowup_status, hm_repo_rowup_job and hm_repo_rowup_log, which the tests both seed
 * and check.
 */
package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ah.nms.worker.report.approllup.ApplicationRollup;

/** The hourly pass of ExecutorStarter_V2 (task2) and the day/week application rollup. */
public class RollupPassTest extends ReportTestBase {

	/**
	 * Milliseconds. Days are counted from the epoch, so each one is a UTC day.
	 */
	static final long HOUR = 3600000L, DAY = 24 * HOUR;

	/** Rows of a query as strings "a|b|c", in the query's order. */
	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		for (Object[] row : query(sql)) {
			StringBuilder s = new StringBuilder();
			for (Object value : row) {
				// Values are joined with |, and a null is written as null.
				s.append(s.length() == 0 ? "" : "|").append(value);
			}
			rows.add(s.toString());
		}
		return rows;
	}

	static void appHour(String table, long owner, long time, String client, int application, long bytes) throws Exception {
		// The ssid holds a comma and double quotes and must pass through the rollups unchanged;
		// username is left null.
		sql("insert into " + table + " (owner, timestamp, apmac, clientmac, application, ssid, bytes) values (" + owner
				+ ", " + time + ", 'AP1', '" + client + "', " + application + ", 'net, \"guest\"', " + bytes + ")");
	}

	@Test
	public void hourlyPassRollsHoursIntoDaysAndDaysIntoWeeks() throws Exception {
		// now is floored to the hour. monday is the Monday 00:00 UTC that starts the week holding
		// now minus an hour: epoch day 0 is a Thursday, and 4 days later is a Monday.
		long now = (System.currentTimeMillis() / HOUR) * HOUR;
		long monday = ((now - HOUR - 4 * DAY) / (7 * DAY)) * 7 * DAY + 4 * DAY, sunday = monday - DAY, lastWeek = monday - 7 * DAY;
		// the cursors stand at last Sunday 23:00 (the application one a pass further): Sunday's day and last week are due
		sql("insert into hm_repo_rowup_status (owner, groupname, starttime, laststarttime) select o, g, " + (monday - HOUR)
				+ " + (g = 'AppDataImpl')::int * " + HOUR + ", " + (monday - HOUR) + " from unnest(array[1, 2]) o, unnest(array['ClientDataImpl', 'AppDataImpl']) g");
		String columns = "insert into hm_repo_client_data_%s (owner, timestamp, apmac, clientmac, collectperiod, rx24framebytecount, rssi) values ";
		// Owner 1's C1 has two Sunday hours (100 and 50 bytes, RSSI -50 and -60) and C2 has one,
		// while owner 2 has one. A Tuesday of last week already has a day row with period 600.
		sql(String.format(columns, "hour") + "(1, " + (sunday + 10 * HOUR) + ", 'AP1', 'C1', 3600, 100, -50), (1, "
				+ (sunday + 11 * HOUR) + ", 'AP1', 'C1', 3600, 50, -60), (1, " + (sunday + 11 * HOUR)
				+ ", 'AP1', 'C2', 3600, 7, -70), (2, " + (sunday + 10 * HOUR) + ", 'AP9', 'C1', 3600, 1000, -40)",
				String.format(columns, "date") + "(1, " + (lastWeek + DAY) + ", 'AP1', 'C1', 600, 30, -41)");
		appHour("hm_repo_app_data_hour", 1, sunday + 10 * HOUR, "C1", 5, 100);
		appHour("hm_repo_app_data_hour", 1, sunday + 11 * HOUR, "C1", 5, 40);
		appHour("hm_repo_app_data_hour", 2, sunday + 10 * HOUR, "C9", 7, 60);
		appHour("hm_repo_app_data_date", 1, lastWeek + DAY, "C1", 5, 10);

		ExecutorStarter_V2.task2.run();

		String client = "select owner, timestamp, clientmac, collectperiod, rx24framebytecount, rssi from hm_repo_client_data_";
		// For the day, periods and bytes add up (7,200 and 150) while RSSI is averaged to -55.
		assertEquals(List.of("1|" + sunday + "|C1|7200|150|-55", "1|" + sunday + "|C2|3600|7|-70", "2|" + sunday + "|C1|3600|1000|-40"),
				rows(client + "date where timestamp = " + sunday + " order by 1, 3"));
		// For the week, Tuesday's day row joins Sunday's: 7,200+600 = 7,800 and 150+30 = 180. RSSI
		// is (-55 + -41)/2 = -48, a plain mean of the two day rows.
		assertEquals(List.of("1|" + lastWeek + "|C1|7800|180|-48", "1|" + lastWeek + "|C2|3600|7|-70", "2|" + lastWeek + "|C1|3600|1000|-40"),
				rows(client + "week order by 1, 3"));
		String app = "select owner, timestamp, clientmac, application, ssid, coalesce(username, '-'), bytes from hm_repo_app_data_";
		// Day bytes are 100+40 = 140, and the week below adds last Tuesday's 10 for 150.
		assertEquals(List.of("1|" + sunday + "|C1|5|net, \"guest\"|-|140", "2|" + sunday + "|C9|7|net, \"guest\"|-|60"),
				rows(app + "date where timestamp = " + sunday + " order by 1"));
		assertEquals(List.of("1|" + lastWeek + "|C1|5|net, \"guest\"|-|150", "2|" + lastWeek + "|C9|7|net, \"guest\"|-|60"),
				rows(app + "week order by 1"));
		// every job of the pass is done; the application day and week jobs say how many rows they wrote
		assertEquals(List.of("0"), rows("select distinct result from hm_repo_rowup_job"));
		// The day (3) and week (4) application jobs each wrote two rows, one per owner.
		assertEquals(List.of("3|2", "4|2"), rows("select distinct sample, substring(message from 'Affected rows:(\\d+)') from hm_repo_rowup_job"
				+ " where groupname = 'AppDataImpl' and sample > 2 and starttime in (" + sunday + ", " + lastWeek + ")"));
		// After the pass every status row stands at now, including the application ones that
		// started an hour later.
		assertEquals(List.of(String.valueOf(now)), rows("select distinct starttime from hm_repo_rowup_status"));
	}

	@Test
	public void applicationDayWaitsForTheRollupOfItsLastHour() throws Exception {
		// 2000 weeks plus 4 days from the epoch lands on a Monday 00:00 UTC.
		long monday = 2000 * 7 * DAY + 4 * DAY, sunday = monday - DAY, lastWeek = monday - 7 * DAY;
		sql("insert into hm_repo_rowup_status (owner, groupname, starttime) values (1, 'AppDataImpl', " + (monday - HOUR) + ")");
		// Application and bytes for Sunday 01:00, 6,350 bytes in all.
		long[][] hours = { { 1, 3000 }, { 2, 2000 }, { 3, 1000 }, { 5, 300 }, { 6, 50 } };
		for (long[] a : hours) {
			appHour("hm_repo_app_data_hour", 1, sunday + HOUR, "C1", (int) a[0], a[1]);
		}
		// Sunday 23:00 is still in the base table: with it application 5 (2,300 of 8,350 bytes) is kept
		appHour("hm_repo_app_data", 1, monday - 1800000, "C1", 5, 2000);
		// the passes of Monday 00:00 and 01:00, each in task2's order
		for (long pass = monday; pass <= monday + HOUR; pass += HOUR) {
			// The jobs created here are then claimed by the two ApplicationRollup calls, which are
			// given the same pass value.
			sql("select f_create_rowup_job_v2(" + pass + ")");
			new ApplicationRollup(3).execute(pass);
			new ApplicationRollup(4).execute(pass);
			sql("select f_rowup_all_v2(" + pass + ")");
		}
		// Sorted, the bytes are 3,000, 2,300, 2,000, 1,000 and 50. The first three are kept, and 3
		// is kept at a share of 7,300/8,350 = 0.87. Application 6 is folded into 0 at 8,300/8,350
		// = 0.99. Without the 23:00 hour, 5 would face 6,000/6,350 = 0.94 and be folded.
		List<String> kept = List.of("0|50", "1|3000", "2|2000", "3|1000", "5|2300");
		assertEquals(kept, rows("select application, bytes from hm_repo_app_data_date where timestamp = " + sunday + " order by 1"));
		assertEquals(kept, rows("select application, bytes from hm_repo_app_data_week where timestamp = " + lastWeek + " order by 1"));
	}

	@Test
	public void applicationRollupKeepsTopAndWatchedApplicationsAndFoldsTheRestIntoZero() throws Exception {
		long day = 100 * DAY;
		// Two day jobs (sample 3), for owners 1 and 2, share task group 555, which execute claims
		// below.
		sql("insert into hm_repo_rowup_job (owner, groupname, sample, starttime, endtime, taskgroupid) values (1, 'AppDataImpl', 3, "
				+ day + ", " + (day + DAY) + ", 555), (2, 'AppDataImpl', 3, " + day + ", " + (day + DAY) + ", 555)",
				// application 7 is on owner 1's watch list
				"insert into application (id, appcode) values (1, 7)", "insert into application_profile values (1, 1)",
				"insert into appprofile_app values (1, 1)");
		// owner 1: 1010 bytes; 1-3 always kept, 4 (80) and 5 (60) while the share so far is <= 0.9, 6 and 0 folded, 7 watched
		long[][] owner1 = { { 1, 300 }, { 1, 200 }, { 2, 200 }, { 3, 100 }, { 4, 80 }, { 5, 60 }, { 6, 40 }, { 7, 20 }, { 0, 10 } };
		for (int i = 0; i < owner1.length; i++) {
			appHour("hm_repo_app_data_hour", 1, day + i * HOUR, "C1", (int) owner1[i][0], owner1[i][1]);
		}
		// owner 2: application 7 is not watched here and too small, so it is folded
		long[][] owner2 = { { 1, 1000 }, { 2, 300 }, { 3, 200 }, { 7, 5 } };
		// 1,500 of the 1,505 bytes come before 7, so it joins application 0 with its 5 bytes.
		for (long[] a : owner2) {
			appHour("hm_repo_app_data_hour", 2, day + HOUR, "C2", (int) a[0], a[1]);
		}
		appHour("hm_repo_app_data_hour", 1, day + DAY, "C1", 1, 999); // the next day: not in the job

		new ApplicationRollup(3).execute(555);

		assertEquals(List.of("1|C1|0|50", "1|C1|1|500", "1|C1|2|200", "1|C1|3|100", "1|C1|4|80", "1|C1|5|60", "1|C1|7|20",
				"2|C2|0|5", "2|C2|1|1000", "2|C2|2|300", "2|C2|3|200"),
				rows("select owner, clientmac, application, bytes from hm_repo_app_data_date where timestamp = " + day + " order by 1, 3"));
		// There is one distinct row, so both jobs of the group end with result 0 and a message
		// counting all 11 day rows written for both owners (7 and 4).
		assertEquals(List.of("0|Affected rows:11"), rows("select distinct result, substring(message for 16) from hm_repo_rowup_job"));
		// One log row per job.
		assertEquals(List.of("2"), rows("select count(*) from hm_repo_rowup_log where result = 0"));
	}

	@Test
	public void applicationRollupWithoutJobsDoesNothingAndAFailedJobIsMarkedFailed() throws Exception {
		long day = 100 * DAY;
		// Week job (sample 4) for task group 555.
		sql("insert into hm_repo_rowup_job (owner, groupname, sample, starttime, endtime, taskgroupid) values (1, 'AppDataImpl', 4, "
				+ day + ", " + (day + 7 * DAY) + ", 555)");
		appHour("hm_repo_app_data_date", 1, day, "C1", 1, -5);
		// another pass has no job: nothing is claimed or written
		new ApplicationRollup(4).execute(556);
		// An untouched job keeps result -1 and no message.
		assertEquals(List.of("-1|null"), rows("select result, message from hm_repo_rowup_job"));
		assertEquals(List.of("0"), rows("select count(*) from hm_repo_app_data_week"));
		// the week table refuses the row: the job is closed as failed
		sql("alter table hm_repo_app_data_week add constraint no_negative_bytes check (bytes >= 0)");
		// The constraint is dropped even when the rollup throws, because the database is built
		// once and used by every later test.
		try {
			new ApplicationRollup(4).execute(555);
		} finally {
			sql("alter table hm_repo_app_data_week drop constraint no_negative_bytes");
		}
		// Result 2 marks the failed job. Its log message reports zero rows and the week table
		// stays empty.
		assertEquals(List.of("2"), rows("select result from hm_repo_rowup_job"));
		assertTrue(rows("select message from hm_repo_rowup_log where result = 2").get(0).startsWith("Affected rows:0"));
		assertEquals(List.of("0"), rows("select count(*) from hm_repo_app_data_week"));
	}
}
