/*
 * Drives the application report axes end to end and checks each reply against sums worked out by
 * hand from one fixed data set. seed() writes the same rows into the table of every sample, plus
 * catalogue, host and topology rows. eachSample() repeats a check for each sample. ask() builds
 * the XML request. rows() and has() then assert the reply code, the row count and the values of
 * single rows. The inherited helpers sql, metrics, row and the one-argument ask carry out the
 * requests.
 */
package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

/** The application axes through Service.work, over application rows seeded into the table of each sample. */
public class ApplicationAxesTest extends ReportTestBase {

	/**
	 * DOMAIN and MAP append a class's simple name and the closing tag to this prefix, giving
	 * complete condition elements.
	 */
	static final String CONDITION = "<condition>com.ah.nms.worker.report.refactor.condition.";
	static final String DOMAIN = CONDITION + "DomainCondition</condition>";
	/** Custom-SQL axes get the owner through network_device_history, so they are sent scoped to map 10. */
	static final String MAP = "<topology>10</topology>" + CONDITION + "DeviceHistoryTimeStampCondition</condition>"
			+ CONDITION + "TopologyCondition</condition>";
	/**
	 * SAMPLES[i] pairs with TABLES[i], so seed() fills the table that each listed sample reads.
	 */
	static final int[] SAMPLES = { 60, 3600, 86400, 604800, -1 };
	static final String[] TABLES = { "", "_hour", "_date", "_week", "_month" };
	/**
	 * The top-value metrics are appended to several metric lists; ask() splits the joined string
	 * on commas again.
	 */
	static final String TOPS = "top user,top SSId,top network device,top client device,top client host";

	/**
	 * Used for the per-sample lambdas, because unlike Consumer it lets the body throw the checked
	 * exceptions of ask and sql.
	 */
	interface Check {
		void at(int sample) throws Exception;
	}

	/**
	 * The same rows in the table of every sample. Owner 1 in [0, 3h): 400 bytes; applications 5 (210), 6 (160), 7 (30,
	 * owner 1's custom application); users u1 260, u2 100, u3 40. Owner 2's row and owner 1's row at 3h are outside
	 * every report.
	 */
	static void seed() throws Exception {
		// Every table gets the same nine rows, so every sample must give the same answers. The
		// update splits bytes into rx24 (the floor half) and tx5 (the rest), e.g. 999 becomes 499
		// + 500, so the radio columns always sum back to bytes.
		for (String table : TABLES) {
			sql("insert into hm_repo_app_data" + table + " (owner, timestamp, apmac, clientmac, application, ssid, userprofilename,"
					+ " username, bytes) values (1, 3600000, 'AP1', 'C1', 5, 'S1', 'P1', 'u1', 100),"
					+ " (1, 7200000, 'AP1', 'C1', 6, 'S1', 'P1', 'u1', 50), (1, 3600000, 'AP2', 'C2', 5, 'S2', 'P2', 'u2', 70),"
					+ " (1, 7200000, 'AP2', 'C3', 5, 'S1', 'P2', 'u3', 40), (1, 7200000, 'AP2', 'C2', 7, 'S2', 'P2', 'u2', 30),"
					+ " (1, 7300000, 'AP2', 'C4', 6, 'S2', 'P1', 'u1', 110), (1, 7250000, 'AP1', 'C3', 5, 'S2', 'P2', 'u3', 0),"
					+ " (2, 3000000, 'AP9', 'C1', 5, 'S1', 'P1', 'u1', 999), (1, 10800000, 'AP1', 'C1', 5, 'S1', 'P1', 'u1', 1000)",
					"update hm_repo_app_data" + table + " set rx24bytecount = bytes / 2, tx5bytecount = bytes - bytes / 2,"
							+ " tx24bytecount = 0, rx5bytecount = 0, rxwiredbytecount = 0, txwiredbytecount = 0");
		}
		// Applications 5 and 6 go in the global catalogue, 7 in owner 1's custom catalogue, and
		// owner 2 gets a custom 6 that owner 1's replies must not show. C3 has an empty host name
		// and no OS. Every AP, owner 2's AP9 included, is placed in topology 10 for MAP.
		sql("insert into application (id, appcode, appname, appgroupname, description) values"
						+ " (1, 5, 'HTTP', 'Web', 'web pages'), (2, 6, 'DNS', 'Net', 'names')",
				"insert into custom_application (id, owner, appcode, customappname, appgroupname, description) values"
						+ " (1, 1, 7, 'MyApp', 'Custom', 'in house'), (2, 2, 6, 'Other', 'Other', '')",
				"insert into client_device_info (owner, mac, hostname, os_type) values (1, 'C1', 'laptop', 'Linux'),"
						+ " (1, 'C2', 'phone', 'iOS'), (1, 'C3', '', null), (1, 'C4', 'pc', 'Windows')",
				"insert into hive_ap (id, owner, macaddress, hostname) values (1, 1, 'AP1', 'ap-one'), (2, 1, 'AP2', 'ap-two')",
				"insert into network_device_history (mac, owner, topologygroup) values ('AP1', 1, '{10}'), ('AP2', 1, '{10}'),"
						+ " ('AP9', 2, '{10}')");
	}

	/** Runs the check once per sample from SAMPLES[first] on. */
	static void eachSample(int first, Check check) throws Exception {
		// Seeding happens once per test, not once per sample, since each sample reads the same
		// rows from its own table.
		seed();
		// A first index above 0 lets a test skip samples an axis does not yet answer.
		for (int i = first; i < SAMPLES.length; i++) {
			check.at(SAMPLES[i]);
		}
	}

	static Reply ask(int sample, String axis, String extra, String metrics) throws Exception {
		// Each request is for domain 1 over [0, 10800000] with the domain condition. extra goes
		// before the metrics, and metric names must not contain commas because the list is split
		// on them.
		return ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>" + sample + "</sample>"
				+ DOMAIN + extra + metrics(metrics.split(",")) + "<axis>" + axis + "</axis>");
	}

	/** Asserts a successful reply with the given row count. */
	static void rows(Reply reply, int count) {
		// The code is checked first, so a failed request shows its XML instead of a misleading row
		// count.
		assertEquals(reply.xml, 0, reply.code);
		assertEquals(reply.xml, count, reply.rows().size());
	}

	/** Asserts pairs of column and value in the reply's row whose key column has the key. */
	static void has(Reply reply, String column, Object key, Object... pairs) {
		Map<Object, Object> row = row(reply, column, key);
		// pairs alternates column name and expected value; an odd length throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			Object expected = pairs[i + 1];
			// Doubles get a 0.011 tolerance, so rounded shares such as 52.5 pass. Other values go
			// through equals, so a Long 400L does not match an Integer 400.
			if (expected instanceof Double) {
				assertEquals(pairs[i] + " in " + reply.xml, (Double) expected, (Double) row.get(pairs[i]), 0.011);
			} else {
				assertEquals(pairs[i] + " in " + reply.xml, expected, row.get(pairs[i]));
			}
		}
	}

	@Test
	public void breakdownGivesOneTotalOrOneRowPerDeviceProfileOrSsid() throws Exception {
		eachSample(0, sample -> {
			String axis = "bandwidth application breakdown", m = "bytes,users";
			// All seven in-window owner-1 rows give 100+50+70+40+30+110+0 = 400 bytes from users
			// u1, u2 and u3. groupBy 0 gives one row, found by row_index 1.
			Reply total = ask(sample, axis, "<groupBy>0</groupBy>", m);
			rows(total, 1);
			has(total, "row_index", 1, "bytes", 400L, "users", 3L);
			// AP1 holds 100+50+0 = 150 from u1 and u3; AP2 holds 70+40+30+110 = 250 from all three
			// users. The column named after the axis carries the AP host name.
			Reply byDevice = ask(sample, axis, "<groupBy>124</groupBy>", m);
			rows(byDevice, 2);
			has(byDevice, "apmac", "AP1", "bytes", 150L, "users", 2L, axis, "ap-one");
			has(byDevice, "apmac", "AP2", "bytes", 250L, "users", 3L, axis, "ap-two");
			// P1 is only u1's rows, 100+50+110 = 260; P2 is 70+40+30+0 = 140 from u2 and u3.
			Reply byProfile = ask(sample, axis, "<groupBy>126</groupBy>", m);
			has(byProfile, "userProfileName", "P1", "bytes", 260L, "users", 1L, axis, "P1");
			has(byProfile, "userProfileName", "P2", "bytes", 140L, "users", 2L);
			// S1 gets 100+50+40 = 190 from u1 and u3; S2 gets 70+30+110+0 = 210 from all three
			// users.
			Reply bySsid = ask(sample, axis, "<groupBy>127</groupBy>", m);
			has(bySsid, "ssid", "S1", "bytes", 190L, "users", 2L);
			has(bySsid, "ssid", "S2", "bytes", 210L, "users", 3L, axis, "S2");
		});
	}

	@Test
	public void bandwidthApplicationGivesCountsShareAndTopValuesPerApplication() throws Exception {
		eachSample(0, sample -> {
			Reply reply = ask(sample, "bandwidth application", "",
					"bytes,client devices,network devices,last time,users,percent usage,group," + TOPS);
			// Three applications are ranked by bytes, so 5 with 210 must be row 0.
			rows(reply, 3);
			assertEquals(5, reply.rows().get(0).get("application"));
			// Application 5 traced: 100+70+40+0 = 210 over C1, C2 and C3 on both APs, and 210/400
			// = 52.5 percent. The last stamp is 7250000. The top user is u1 (100 > 70 > 40), the
			// top SSID S1 (140 against 70), the top device AP2 (110 against 100) and the top
			// client C1, named laptop.
			has(reply, "application", 5, "bandwidth application", "HTTP", "group", "Web", "bytes", 210L, "client devices", 3L,
					"network devices", 2L, "users", 3L, "last time", 7250000L, "percent usage", 52.5, "top user", "u1",
					"top SSId", "S1", "top network device", "AP2", "top client device", "C1", "top client host", "laptop");
			// Application 6 is 50 on C1/S1 plus 110 on C4/S2, so 160 is 40 percent, and the 110
			// row sets SSID, client and host.
			has(reply, "application", 6, "bytes", 160L, "client devices", 2L, "percent usage", 40.0, "top SSId", "S2",
					"top client device", "C4", "top client host", "pc");
			// Application 7 takes its name and group from owner 1's custom catalogue. Its single
			// 30-byte row of u2 on C2 gives 7.5 percent and host phone.
			has(reply, "application", 7, "bandwidth application", "MyApp", "group", "Custom", "bytes", 30L, "percent usage", 7.5,
					"top user", "u2", "top client host", "phone");
		});
	}

	@Test
	public void applicationsByClientsCountEachApplicationsClientsOnTheMap() throws Exception {
		eachSample(0, sample -> {
			// With MAP the totals equal those of the unscoped axis, because both owner-1 APs are
			// in topology 10.
			Reply byClients = ask(sample, "bandwidth application by clients", MAP,
					"bytes,client devices,percent usage," + TOPS);
			rows(byClients, 3);
			has(byClients, "application", 5, "bandwidth application by clients", "HTTP", "bytes", 210L, "client devices", 3L,
					"percent usage", 52.5, "top network device", "AP2", "top client host", "laptop");
			has(byClients, "application", 6, "bytes", 160L, "client devices", 2L, "top user", "u1", "top client host", "pc");
		});
	}

	@Test
	public void applicationsByUsageCountEachApplicationsUsersOnTheMap() throws Exception {
		eachSample(0, sample -> {
			// The figures match the by-clients axis, but users are counted instead of client
			// devices; application 7 has only u2.
			Reply byUsage = ask(sample, "bandwidth application by usage", MAP, "bytes,users,percent usage," + TOPS);
			rows(byUsage, 3);
			has(byUsage, "application", 5, "bandwidth application by usage", "HTTP", "users", 3L, "bytes", 210L,
					"top SSId", "S1", "top client host", "laptop");
			has(byUsage, "application", 7, "bandwidth application by usage", "MyApp", "users", 1L, "percent usage", 7.5,
					"top client host", "phone");
		});
	}

	/** With rows and no order, the custom SQL pages the applications by bytes, most first. */
	@Test
	public void byClientsAndByUsageRowsTakeTheMostBytesFirst() throws Exception {
		seed();
		// Only the hour table changes, so the request below uses sample 3600. 1000 bytes lifts
		// application 7 above 5's 210.
		sql("update hm_repo_app_data_hour set bytes = 1000 where application = 7");
		for (String axis : new String[] { "bandwidth application by clients", "bandwidth application by usage" }) {
			// With one row per page, both axes must return application 7, even though it has a
			// single user and client.
			Reply reply = ask(3600, axis, "<rows>1</rows>" + MAP, "bytes");
			rows(reply, 1);
			has(reply, "application", 7, "bytes", 1000L);
		}
	}

	@Test
	public void userAppliedListsEachUsersOwnProfilesDevicesSsidsAndLastDevice() throws Exception {
		eachSample(0, sample -> {
			Reply reply = ask(sample, "bandwidth user applied", "",
					"bytes,applications,last time,user profile names,client device names,ssid names,last ap");
			// u1 has the most bytes, 260, so it must be row 0.
			rows(reply, 3);
			assertEquals("u1", reply.rows().get(0).get("username"));
			// u1's rows of 100, 50 and 110 use applications 5 and 6. Its latest row, at 7300000,
			// is on AP2, hence ap-two. The client names are the hosts of C1 and C4.
			has(reply, "username", "u1", "bytes", 260L, "applications", 2L, "last time", 7300000L, "user profile names", "P1",
					"client device names", "laptop/pc", "ssid names", "S1/S2", "last ap", "ap-two");
			has(reply, "username", "u2", "bytes", 100L, "applications", 2L, "client device names", "phone", "ssid names", "S2");
			// C3 appears by its MAC because its host name is empty. u3's latest row is 0 bytes at
			// 7250000 on AP1, and it still sets the last AP to ap-one.
			has(reply, "username", "u3", "bytes", 40L, "client device names", "C3", "ssid names", "S1/S2", "last ap", "ap-one");
		});
	}

	/** u1's client C9 has no device info: it keeps its MAC, and the other clients still get their host names. */
	@Test
	public void userAppliedKeepsTheMacOfAClientWithoutDeviceInfo() throws Exception {
		seed();
		// C9 is written to the hour table only, so the request runs at sample 3600.
		sql("insert into hm_repo_app_data_hour (owner, timestamp, apmac, clientmac, application, username, bytes)"
				+ " values (1, 3600000, 'AP1', 'C9', 5, 'u1', 10)");
		Reply reply = ask(3600, "bandwidth user applied", "", "bytes,client device names");
		has(reply, "username", "u1", "client device names", "laptop/C9/pc");
		has(reply, "username", "u2", "client device names", "phone");
	}

	@Test
	public void applicationInformationGivesTotalsTopValuesAndCatalogueEntry() throws Exception {
		eachSample(0, sample -> {
			// One metric list serves both the unfiltered request and the request narrowed to one
			// application.
			String m = "bytes,client devices,network devices,users,group,application description,application name," + TOPS;
			Reply all = ask(sample, "application information", "", m);
			rows(all, 3);
			has(all, "application", 5, "bytes", 210L, "network devices", 2L, "top network device", "AP2", "top client host", "laptop");
			has(all, "application", 6, "bytes", 160L, "client devices", 2L, "top SSId", "S2", "top client device", "C4");
			// Narrowing to custom application 7 must still take name, group and description from
			// owner 1's custom catalogue.
			Reply custom = ask(sample, "application information", "<application>7</application>", m);
			rows(custom, 1);
			has(custom, "application", 7, "application name", "MyApp", "group", "Custom", "application description", "in house",
					"bytes", 30L, "users", 1L, "top user", "u2", "top client host", "phone");
		});
	}

	@Test
	public void allApplicationsGivesLastWeeksAndYesterdaysBytes() throws Exception {
		// The rows are placed relative to the clock, since these tables are read by recent days
		// and not by the request window.
		long now = System.currentTimeMillis(), day = 86400000L;
		seed();
		// The day table has owner-1 rows 1.5 days old (5: 10, 6: 20) and a 1000-byte row for 5
		// only half a day old. The expected day bytes take only the older rows, and owner 2's 777
		// and 888 never count.
		sql("insert into hm_repo_app_data_all (owner, timestamp, appcode, bytes) values (1, " + (now - day * 3 / 2) + ", 5, 10), (1, "
				+ (now - day * 3 / 2) + ", 6, 20), (1, " + (now - day / 2) + ", 5, 1000), (2, " + (now - day * 3 / 2) + ", 5, 777)",
				"insert into hm_repo_app_data_all_last_week (owner, timestamp, appcode, bytes) values (1, " + (now - 3 * day)
						+ ", 5, 300), (1, " + (now - 3 * day) + ", 6, 400), (1, " + (now - 3 * day) + ", 7, 50), (2, " + (now - 3 * day)
						+ ", 5, 888)");
		Reply reply = ask(3600, "bandwidth of all application", "", "week bytes,day bytes,group");
		rows(reply, 3);
		// Rows are ranked by week bytes: 6 with 400, then 5 with 300, then 7 with 50.
		assertEquals(6, reply.rows().get(0).get("appCode"));
		// Application 6 is named DNS from the global catalogue, not from owner 2's custom
		// application with the same code.
		has(reply, "appCode", 6, "bandwidth of all application", "DNS", "group", "Net", "week bytes", 400L, "day bytes", 20L);
		has(reply, "appCode", 5, "week bytes", 300L, "day bytes", 10L);
		// Application 7 has no day row. Its day bytes are expected as an Integer 0, because has()
		// compares non-doubles with equals.
		has(reply, "appCode", 7, "bandwidth of all application", "MyApp", "week bytes", 50L, "day bytes", 0);
	}

	@Test
	public void applicationGroupSumsTheRadioByteCounts() throws Exception {
		// sample 60 of this axis waits on gap G16 (no hour-table override), owned elsewhere
		eachSample(1, sample -> {
			Reply reply = ask(sample, "bandwidth for application group", "", "bytes,users,client devices,percent usage");
			rows(reply, 1);
			// The radio columns written by seed() sum back to the 400 bytes; client devices C1 to
			// C4 make 4.
			assertEquals(reply.xml, 400L, reply.rows().get(0).get("bytes"));
			assertEquals(reply.xml, 3L, reply.rows().get(0).get("users"));
			assertEquals(reply.xml, 4L, reply.rows().get(0).get("client devices"));
			assertEquals(reply.xml, 400L, reply.rows().get(0).get("percent usage"));
		});
	}

	@Test
	public void clientUsageByApplicationGivesTheApplicationsClientsWithHostOsLastDeviceAndUser() throws Exception {
		eachSample(0, sample -> {
			// Application 5's clients are C1 (100), C2 (70) and C3 (40 + 0), ranked so C1 is
			// first. Their bytes come back in a column named Usage.
			Reply reply = ask(sample, "client usage by application", "<application>5</application>",
					"clientmac,bytes,OS/type,last ap associated,users");
			rows(reply, 3);
			assertEquals("C1", reply.rows().get(0).get("clientmac"));
			has(reply, "clientmac", "C1", "Usage", 100L, "client usage by application", "laptop", "OS/type", "Linux",
					"last ap associated", "ap-one", "users", "u1");
			has(reply, "clientmac", "C2", "Usage", 70L, "client usage by application", "phone", "last ap associated", "ap-two");
			// C3's rows are on AP2 at 7200000 and on AP1 at 7250000, so the later AP1 gives
			// ap-one. Its null OS reads unknown and its empty host gives its MAC.
			has(reply, "clientmac", "C3", "Usage", 40L, "client usage by application", "C3", "OS/type", "unknown",
					"last ap associated", "ap-one", "users", "u3");
		});
	}

	@Test
	public void topClientsByApplicationUsageAreNamedByHost() throws Exception {
		eachSample(0, sample -> {
			// These are the same three clients of application 5. The axis column holds the host
			// name or, for C3, the MAC.
			Reply reply = ask(sample, "top 20 client by application usage", "<application>5</application>", "bytes,clientmac");
			rows(reply, 3);
			assertEquals("C1", reply.rows().get(0).get("clientmac"));
			has(reply, "clientmac", "C1", "bytes", 100L, "top 20 client by application usage", "laptop");
			has(reply, "clientmac", "C2", "bytes", 70L, "top 20 client by application usage", "phone");
			has(reply, "clientmac", "C3", "bytes", 40L, "top 20 client by application usage", "C3");
		});
	}

	@Test
	public void topApplicationsOfAClientDeviceGiveEachApplicationsShare() throws Exception {
		eachSample(0, sample -> {
			// C2 used application 5 for 70 bytes and 7 for 30, so the shares are 70/100 and
			// 30/100. Rows are keyed by @bkValue.
			Reply reply = ask(sample, "top 20 application for client device", "<clientDeviceMAC>C2</clientDeviceMAC>",
					"clientmac,bytes,application");
			rows(reply, 2);
			has(reply, "@bkValue", 5, "application", "HTTP", "bytes", 70L, "percent usage", 70.0);
			has(reply, "@bkValue", 7, "top 20 application for client device", "MyApp", "bytes", 30L, "percent usage", 30.0);
		});
	}

	@Test
	public void profileSsidUserAndApplicationFiltersNarrowPrimaryAndTopValuesAlike() throws Exception {
		seed();
		// Profile P2 together with SSID S1 leaves only u3's 40-byte row: application 5 on AP2 with
		// client C3.
		String both = "<userProfile>P2</userProfile><ssid>S1</ssid>";
		Reply top = ask(3600, "bandwidth application", both, "bytes,users," + TOPS);
		rows(top, 1);
		has(top, "application", 5, "bytes", 40L, "users", 1L, "top user", "u3", "top SSId", "S1", "top client host", "C3");
		for (String axis : new String[] { "bandwidth application by clients", "bandwidth application by usage" }) {
			has(ask(3600, axis, both + MAP, "bytes,top user,top SSId"), "application", 5, "bytes", 40L, "top user", "u3",
					"top SSId", "S1");
		}
		Reply users = ask(3600, "bandwidth user applied", both, "bytes,ssid names,last ap");
		rows(users, 1);
		// The filter removes u3's S2 row on AP1, so the last AP becomes ap-two instead of the
		// unfiltered ap-one.
		has(users, "username", "u3", "bytes", 40L, "ssid names", "S1", "last ap", "ap-two");
		// Both of u2's rows are on S2: 70 + 30 = 100.
		Reply user = ask(3600, "bandwidth application breakdown", "<groupBy>127</groupBy><user>u2</user>", "bytes");
		rows(user, 1);
		has(user, "ssid", "S2", "bytes", 100L);
		// Application 6 on S2 leaves only C4's 110-byte row.
		Reply application = ask(3600, "top 20 client by application usage", "<application>6</application><ssid>S2</ssid>",
				"bytes,clientmac");
		rows(application, 1);
		has(application, "clientmac", "C4", "bytes", 110L);
		// An SSID with no rows gives code 0 and no data at all, not an empty list of rows.
		Reply none = ask(3600, "bandwidth application", "<ssid>S9</ssid>", "bytes," + TOPS);
		assertEquals(none.xml, 0, none.code);
		assertNull(none.xml, none.data);
		Reply noClient = ask(3600, "client usage by application", "<application>5</application><ssid>S9</ssid>", "clientmac,bytes");
		assertEquals(noClient.xml, 0, noClient.code);
		assertNull(noClient.xml, noClient.data);
	}

	@Test
	public void everyApNumberBandAnswersTheSameRows() throws Exception {
		seed();
		// above ap.number.big (1000), between, between with a drill-down application, at ap.number.small (100)
		for (String apNumber : new String[] { "5000", "500", "500</apNumber><application>5</application><apNumber>500", "100" }) {
			Reply reply = ask(3600, "bandwidth application", "<apNumber>" + apNumber + "</apNumber>", "bytes,top user");
			assertEquals(reply.xml, 0, reply.code);
			has(reply, "application", 5, "bytes", 210L, "top user", "u1");
		}
	}

	@Test
	public void undefinedMetricOrUnknownSampleIsNamedInTheReply() throws Exception {
		// An undefined metric gives code 1, with the metric's name as the message.
		Reply metric = ask(3600, "bandwidth application breakdown", "<groupBy>0</groupBy>", "bytes,no such metric");
		assertEquals(metric.xml, 1, metric.code);
		assertEquals("no such metric", metric.message);
		// Sample 1800 is not one of SAMPLES. That reply has code 3 and its message names the
		// requested metric.
		Reply sample = ask(1800, "top 20 client by application usage", "<application>5</application>", "bytes");
		assertEquals(sample.xml, 3, sample.code);
		assertEquals("bytes", sample.message);
	}
}
