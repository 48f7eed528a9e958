/*
 * Checks each list and drill-down report axis against small seeded tables: every test inserts rows
 * with `sql`, sends an XML request through `ask`, and compares named columns of the returned rows
 * with values worked out by hand from those inserts. Before each test, `names` sets the shared
 * query helper on `Axis` and seeds the map tree, access points and clients that the axes use to
 * turn MACs into names and locations. `appData` and `clientData` write the same rows to every
 * table a sample can read, so the tests that loop over `SAMPLES` expect the same answer at each
 * sample. `assertRow` and `orderby` keep the checks and request fragments short.
 */
package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.ah.nms.stub.ManagementServerHMQuery;

/** Lists and drill-downs: each axis answers from rows it is given, at every sample it supports. */
public class ListAxesTest extends ReportTestBase {

	/**
	 * Each condition element is this prefix, a condition class's simple name and the closing tag,
	 * as `DOMAIN` and `TOPOLOGY` show.
	 */
	static final String CONDITION = "<condition>com.ah.nms.worker.report.refactor.condition.";
	static final String DOMAIN = CONDITION + "DomainCondition</condition>";
	/** Devices under map node 11, as the management server scopes a report to a map. */
	static final String TOPOLOGY = "<topology>11</topology>" + CONDITION + "DeviceHistoryTimeStampCondition</condition>"
			+ CONDITION + "TopologyCondition</condition>" + DOMAIN;
	/**
	 * The looping tests expect identical rows at each of these samples, including -1, because the
	 * seed helpers fill the raw table and every rollup alike; 300 is left out because
	 * `metricNamesAndSamplesTheAxesDoNotDefine` expects code 3 for it.
	 */
	static final int[] SAMPLES = { 60, 3600, 86400, 604800, -1 };
	/**
	 * Only the rollup suffixes: `clientData` fills no raw `hm_repo_client_data` table and writes
	 * the per-radio `hm_client_stats` rows separately.
	 */
	static final String[] ROLLUPS = { "_hour", "_date", "_week", "_month" };
	/**
	 * `Timestamp.valueOf` reads the text in the JVM's default time zone, so T1 and T2 are epoch
	 * milliseconds for local midnight on those days.
	 */
	static final long T1 = Timestamp.valueOf("2020-01-01 00:00:00").getTime();
	static final long T2 = Timestamp.valueOf("2020-01-02 00:00:00").getTime();

	/**
	 * Runs before every test. Map node 10 is the parent of 11, and 11 is the parent of 12. AP1
	 * sits on node 11 ('home') and AP2 on node 12 ('floor2'). AP3 has no map node, and its text
	 * MAC '00000000000a' is the one that numeric MAC 10 is shown as in later tests, which is how
	 * 'ap-ten' gets resolved.
	 */
	@Before
	public void names() throws Exception {
		// The query helper is static state on `Axis`, so it is set again before each test.
		Axis.setHMQuery(new ManagementServerHMQuery());
		sql("insert into map_node (id, parent_map_id, owner, mapname) values (10, null, 1, 'root'), (11, 10, 1, 'home'), "
				+ "(12, 11, 1, 'floor2')",
				"insert into hive_ap (id, owner, macaddress, hostname, map_container_id) values (1, 1, 'AP1', 'ap-one', 11), "
						+ "(2, 1, 'AP2', 'ap-two', 12), (3, 1, '00000000000a', 'ap-ten', null)",
				"insert into client_device_info (owner, mac, hostname, os_type, vendor, username, comment, ip4, seen1st, located) "
						+ "values (1, 'C1', 'laptop', 'Linux', 'Apple', 'u1', 'hi', '\\x0a000001', '2020-01-01 00:00:00', true), "
						+ "(1, 'C2', 'phone', 'iOS', 'Samsung', 'u2', null, null, null, false)");
	}

	/** The reply to a request over [0, 3 h) at the sample; fails unless it is answered with code 0. */
	static Reply ask(int sample, String request) throws Exception {
		// The window runs from 0 to 10800000 ms (3 h). The seeded timestamps 3600000 and 7200000
		// fall inside it; 20000000 falls outside, which is how the 1000-byte row gets excluded.
		// The reply's XML serves as the failure message.
		Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>" + sample
				+ "</sample>" + request);
		assertEquals(reply.xml, 0, reply.code);
		return reply;
	}

	/**
	 * Builds a single sort clause; `order` is passed through as given, for example "asc".
	 */
	static String orderby(String name, String order) {
		return "<orderby><name>" + name + "</name><sortorder>" + order + "</sortorder></orderby>";
	}

	/** Application rows in the raw table and every rollup; one row is outside the window, one of domain 2. */
	static void appData() throws Exception {
		// "" is the raw table. The rows in domain 1 inside the window are C1/AP1 100 (app 5),
		// C1/AP2 50 (app 5), C2/AP1 70 (app 6) and C2/AP1 30 (app 5). The 1000-byte row lies past
		// the window, and the 999-byte row belongs to owner 2.
		for (String table : new String[] { "", "_hour", "_date", "_week", "_month" }) {
			sql("insert into hm_repo_app_data" + table + " (owner, timestamp, apmac, clientmac, application, ssid, "
					+ "userprofilename, username, osname, bytes) values (1, 3600000, 'AP1', 'C1', 5, 'S1', 'P1', 'u1', 'Linux', 100), "
					+ "(1, 7200000, 'AP2', 'C1', 5, 'S2', 'P1', 'u1', 'Linux', 50), (1, 3600000, 'AP1', 'C2', 6, 'S1', 'P2', 'u2', 'iOS', 70), "
					+ "(1, 7200000, 'AP1', 'C2', 5, 'S1', 'P2', 'u2', 'iOS', 30), (1, 20000000, 'AP1', 'C1', 5, 'S1', 'P1', 'u1', 'Linux', 1000), "
					+ "(2, 9000000, 'AP9', 'C1', 5, 'S1', 'P1', 'u1', 'Linux', 999)");
		}
	}

	/** Client rows in every rollup and, split by radio, in hm_client_stats (sample 60): C1 21 bytes on AP1/S1, 10 on AP2/S2. */
	static void clientData() throws Exception {
		// Per row, C1 counts 1+2+3+4+5+6 = 21 bytes on AP1/S1 and 10 bytes on AP2/S2, 31 bytes in
		// all; C2 counts 100 bytes on AP1/S1.
		for (String table : ROLLUPS) {
			sql("insert into hm_repo_client_data" + table + " (owner, timestamp, apmac, clientmac, osname, username, ssid, "
					+ "rx24framebytecount, tx24framebytecount, rx5framebytecount, tx5framebytecount, rxwiredframebytecount, "
					+ "txwiredframebytecount) values (1, 3600000, 'AP1', 'C1', 'Linux', 'u1', 'S1', 1, 2, 3, 4, 5, 6), "
					+ "(1, 7200000, 'AP2', 'C1', 'Linux', 'u1', 'S2', 10, 0, 0, 0, 0, 0), "
					+ "(1, 3600000, 'AP1', 'C2', 'iOS', 'u2', 'S1', 100, 0, 0, 0, 0, 0), "
					+ "(2, 9000000, 'AP1', 'C1', 'Linux', 'u1', 'S3', 999, 0, 0, 0, 0, 0)");
		}
		// The same totals, split over radiotype 1, 2 and 3: 1+2, 3+4 and 5+6 give the 21 bytes of
		// C1 on AP1, so sample 60 has to agree with the rollups.
		sql("insert into hm_client_stats (owner, timestamp, apmac, clientmac, radiotype, osname, username, ssidname, "
				+ "rxframebytecount, txframebytecount) values (1, 3600000, 'AP1', 'C1', 1, 'Linux', 'u1', 'S1', 1, 2), "
				+ "(1, 3600000, 'AP1', 'C1', 2, 'Linux', 'u1', 'S1', 3, 4), (1, 3600000, 'AP1', 'C1', 3, 'Linux', 'u1', 'S1', 5, 6), "
				+ "(1, 7200000, 'AP2', 'C1', 1, 'Linux', 'u1', 'S2', 10, 0), (1, 3600000, 'AP1', 'C2', 1, 'iOS', 'u2', 'S1', 100, 0), "
				+ "(2, 9000000, 'AP1', 'C1', 1, 'Linux', 'u1', 'S3', 999, 0)");
	}

	/**
	 * Takes alternating key and expected value; an odd-length argument list would throw on `i +
	 * 1`. Values are compared with `equals`, so the expected boxed types matter (for example 200L
	 * and not 200). The row's `toString` serves as the failure message.
	 */
	static void assertRow(Map<Object, Object> row, Object... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			assertEquals(row.toString(), keysAndValues[i + 1], row.get(keysAndValues[i]));
		}
	}

	@Test
	public void ssidAssociationListSumsEachSsidWithItsAuthentication() throws Exception {
		// "authentication" is looked up, not queried: the axis drops it from the metrics
		String request = "<groupBy>127</groupBy>" + DOMAIN + metrics("bytes", "users", "authentication")
				+ "<axis>ssid association list</axis>";
		// a period without traffic has no rows
		assertEquals(null, ask(3600, request).data);
		// S1 gets 100 + 70 + 30 = 200 bytes from u1 and u2, so 2 users; S2 gets only C1's 50
		// bytes, so 1 user.
		appData();
		// Of the two profiles, only S1's belongs to owner 1; the row for domain 1 expects
		// 'WPA2-PSK' for S1's code 3.
		sql("insert into ssid_profile (id, owner, ssid, authentication) values (1, 1, 'S1', 3), (2, 2, 'S2', 4)");
		// The same request at each sample has to give the same two rows, S1 first.
		for (int sample : SAMPLES) {
			List<Map<Object, Object>> rows = ask(sample, request).rows();
			assertEquals(2, rows.size());
			assertRow(rows.get(0), "ssid association list", "S1", "bytes", 200L, "users", 2L, "authentication", "WPA2-PSK");
			// S2 has a profile only in domain 2: no authentication method (-1)
			assertRow(rows.get(1), "ssid association list", "S2", "bytes", 50L, "users", 1L, "authentication", "-1");
		}
	}

	@Test
	public void deviceAssociationListNamesEachApAndItsLatestClient() throws Exception {
		// The history rows put both APs under node 11, so both pass the topology condition for
		// that node.
		appData();
		sql("insert into network_device_history (mac, owner, topologygroup) values ('AP1', 1, '{10,11}'), ('AP2', 1, '{10,11,12}')");
		// With application 5, AP1's newest row is C2 at 7200000 (named 'phone'), and AP2's only
		// row is C1 at 7200000 ('laptop'). The locations come from each AP's map node.
		for (int sample : SAMPLES) {
			// the axis asks for its own metrics, whatever the request names
			List<Map<Object, Object>> rows = ask(sample, "<application>5</application>" + TOPOLOGY + metrics("nonsense")
					+ "<axis>device association list</axis>").rows();
			assertEquals(2, rows.size());
			assertRow(rows.get(0), "device mac", "AP1", "device association list", "ap-one", "assocaition time", 7200000L,
					"device name", "phone", "device location", "home");
			assertRow(rows.get(1), "device mac", "AP2", "device association list", "ap-two", "assocaition time", 7200000L,
					"device name", "laptop", "device location", "floor2");
		}
	}

	@Test
	public void clientListFiltersByApplicationOrdersByRequestAndNamesTheAp() throws Exception {
		// Application 5 leaves three rows. C2's app-6 row of 70 drops out, and ascending bytes
		// gives 30, 50, 100. Each row's AP and client are named from `hive_ap` and
		// `client_device_info`.
		appData();
		for (int sample : SAMPLES) {
			List<Map<Object, Object>> rows = ask(sample, "<application>5</application>" + DOMAIN + metrics("bytes")
					+ orderby("bytes", "asc") + "<axis>client list</axis>").rows();
			assertEquals(3, rows.size());
			assertRow(rows.get(0), "clientmac", "C2", "apmac", "AP1", "bytes", 30L, "device name", "ap-one", "client host name", "phone");
			assertRow(rows.get(1), "clientmac", "C1", "apmac", "AP2", "bytes", 50L, "device name", "ap-two", "OS/type", "Linux");
			assertRow(rows.get(2), "clientmac", "C1", "apmac", "AP1", "bytes", 100L);
		}
	}

	@Test
	public void clientDetailSummarisesTheClientAtItsLastAp() throws Exception {
		// C1 totals 21 + 10 = 31 bytes. Its latest row is on AP2 at 7200000, so the last AP is
		// 'ap-two' at 'floor2'. The row's label is the client's host name.
		clientData();
		for (int sample : SAMPLES) {
			List<Map<Object, Object>> rows = ask(sample, "<clientDeviceMAC>C1</clientDeviceMAC>" + DOMAIN
					+ metrics("client MAC", "bytes", "OS/type", "last ap associated", "location") + "<axis>client detail</axis>").rows();
			assertEquals(1, rows.size());
			assertRow(rows.get(0), "client detail", "laptop", "client MAC", "C1", "bytes", 31L, "OS/type", "Linux",
					"last ap associated", "ap-two", "location", "floor2");
		}
	}

	@Test
	public void deviceAssociationListForClientNamesEachAp() throws Exception {
		// Newest association first: AP2 at 7200000, then AP1 at 3600000.
		clientData();
		for (int sample : SAMPLES) {
			List<Map<Object, Object>> rows = ask(sample, "<clientDeviceMAC>C1</clientDeviceMAC>" + DOMAIN
					+ metrics("device mac", "device location", "association time") + "<axis>device association list for client</axis>")
					.rows();
			assertEquals(2, rows.size());
			assertRow(rows.get(0), "device mac", "AP2", "device name", "ap-two", "device location", "floor2", "association time", 7200000L);
			assertRow(rows.get(1), "device mac", "AP1", "device name", "ap-one", "device location", "home", "association time", 3600000L);
		}
	}

	@Test
	public void ssidAssociationListForClientSumsBytesPerSsid() throws Exception {
		// Rows are found by SSID with `row`, so their order is not checked. S1 gets C1's 21 bytes
		// and S2 gets its 10 bytes.
		clientData();
		for (int sample : SAMPLES) {
			Reply reply = ask(sample, "<clientDeviceMAC>C1</clientDeviceMAC>" + DOMAIN
					+ metrics("bytes", "ssid", "total distinct client users") + "<axis>ssid association list for client</axis>");
			assertEquals(2, reply.rows().size());
			assertRow(row(reply, "ssid association list for client", "S1"), "bytes", 21L, "total distinct client users", 1L);
			assertRow(row(reply, "ssid association list for client", "S2"), "bytes", 10L, "total distinct client users", 1L);
		}
	}

	@Test
	public void clientDetailByAppSummarisesTheClientAtItsLastAp() throws Exception {
		// From the app tables C1 totals 100 + 50 = 150. The 1000-byte row lies past the window,
		// and the newest row is on AP2.
		appData();
		for (int sample : SAMPLES) {
			List<Map<Object, Object>> rows = ask(sample, "<clientDeviceMAC>C1</clientDeviceMAC>" + DOMAIN
					+ metrics("client MAC", "bytes", "OS/type", "last ap associated", "location") + "<axis>client detail by app</axis>")
					.rows();
			assertEquals(1, rows.size());
			assertRow(rows.get(0), "client detail by app", "laptop", "client MAC", "C1", "bytes", 150L, "OS/type", "Linux",
					"last ap associated", "ap-two", "location", "floor2");
		}
	}

	@Test
	public void deviceAssociationListForClientByAppNamesEachAp() throws Exception {
		appData();
		// C2 has rows only on AP1, at 3600000 and 7200000, and the single row takes the later
		// time. C1 gives one row per AP, newest first. The applications are not filtered here,
		// since no `<application>` is sent.
		for (int sample : SAMPLES) {
			List<Map<Object, Object>> rows = ask(sample, "<clientDeviceMAC>C2</clientDeviceMAC>" + DOMAIN
					+ metrics("device mac", "device location", "association time")
					+ "<axis>device association list for client by app</axis>").rows();
			assertEquals(1, rows.size());
			assertRow(rows.get(0), "device mac", "AP1", "device association list for client by app", "ap-one",
					"device location", "home", "association time", 7200000L);
			rows = ask(sample, "<clientDeviceMAC>C1</clientDeviceMAC>" + DOMAIN + metrics("device mac", "association time")
					+ "<axis>device association list for client by app</axis>").rows();
			assertEquals(2, rows.size());
			assertRow(rows.get(0), "device mac", "AP2", "device name", "ap-two", "association time", 7200000L);
			assertRow(rows.get(1), "device mac", "AP1", "device name", "ap-one", "association time", 3600000L);
		}
	}

	@Test
	public void ssidAssociationListForClientByAppSumsBytesPerSsid() throws Exception {
		// S1 counts only the 100 bytes inside the window; the 1000-byte row at 20000000 is
		// excluded.
		appData();
		for (int sample : SAMPLES) {
			Reply reply = ask(sample, "<clientDeviceMAC>C1</clientDeviceMAC>" + DOMAIN
					+ metrics("bytes", "ssid", "total distinct client users") + "<axis>ssid association list for client by app</axis>");
			assertEquals(2, reply.rows().size());
			assertRow(row(reply, "ssid association list for client by app", "S1"), "bytes", 100L, "total distinct client users", 1L);
			assertRow(row(reply, "ssid association list for client by app", "S2"), "bytes", 50L, "total distinct client users", 1L);
		}
	}

	@Test
	public void switchPortDetailTakesItsAggregatesStpAndHidesWhatDoesNotApply() throws Exception {
		// agg1 lists eth1 and eth2 as physical ports, and its STP values (mode 7, role 2, state 8)
		// differ from theirs, so the assertions can tell which row they came from. The owner-2
		// eth1 row must not be picked up.
		sql("insert into hm_switch_port_info (owner, mac, portname, porttype, voicevlans, datavlans, state, lineprotocol, "
				+ "authenticationstate, stpmode, stprole, stpstate, physicalports) values "
				+ "(1, 'AP1', 'eth1', 0, '5', '1,2,3,5', 1, 1, 1, 2, 1, 3, null), (1, 'AP1', 'eth2', 1, '6', '7', 0, 0, 0, 2, 1, 3, null), "
				+ "(1, 'AP1', 'agg1', 1, null, '1', 1, 1, 0, 7, 2, 8, 'eth1,eth2'), (2, 'AP1', 'eth1', 1, '9', '9', 0, 0, 0, 0, 0, 0, null), "
				+ "(1, 'AP1', 'wan1', 2, null, null, 1, 1, 0, 0, 1, 0, null)");
		String metrics = metrics("MAC", "portName", "portType", "voiceVLANs", "dataVLANs", "state", "lineProtocol",
				"authenticationState", "STPMode", "STPRole", "STPState", "STPEnable", "portChannel");
		// an access port that is up: the aggregate's STP values, VLAN ranges, no voice VLANs
		List<Map<Object, Object>> rows = ask(3600, "<clientDeviceMAC>AP1</clientDeviceMAC><port>eth1</port>" + metrics
				+ "<axis>switch port detail</axis>").rows();
		assertEquals(1, rows.size());
		assertRow(rows.get(0), "switch port detail", "ap-one - eth1", "portChannel", "agg1(eth1,eth2)", "dataVLANs", "1-3,5",
				"STPRole", 2, "STPMode", 7, "STPState", 8, "authenticationState", 1, "portType", 0);
		assertFalse(rows.get(0).containsKey("voiceVLANs"));
		// a trunk port that is down: no STP values, no authentication state
		rows = ask(3600, "<clientDeviceMAC>AP1</clientDeviceMAC><port>eth2</port>" + metrics + "<axis>switch port detail</axis>")
				.rows();
		assertEquals(1, rows.size());
		assertRow(rows.get(0), "switch port detail", "ap-one - eth2", "portChannel", "agg1(eth1,eth2)", "voiceVLANs", "6",
				"dataVLANs", "7", "state", 0);
		for (String hidden : new String[] { "STPRole", "STPMode", "STPState", "STPEnable", "authenticationState" }) {
			assertFalse(hidden, rows.get(0).containsKey(hidden));
		}
		// a WAN port without data VLANs: no VLANs, no STP values
		rows = ask(3600, "<clientDeviceMAC>AP1</clientDeviceMAC><port>wan1</port>" + metrics + "<axis>switch port detail</axis>")
				.rows();
		assertRow(rows.get(0), "switch port detail", "ap-one - wan1", "portType", 2);
		for (String hidden : new String[] { "dataVLANs", "voiceVLANs", "STPRole", "STPMode", "STPState" }) {
			assertFalse(hidden, rows.get(0).containsKey(hidden));
		}
	}

	@Test
	public void ssidSeenListsTheClientsSsidsNewestFirst() throws Exception {
		// MACs are numbers here, and the owner-2 row and client 99 must be left out. The two
		// remaining rows are newest first, with times returned as epoch milliseconds.
		sql("insert into client_device_seen (owner, mac, ssid, lastseen, networkdevicemac) values "
				+ "(1, 2748, 'S1', '2020-01-01 00:00:00', 'AP1'), (1, 2748, 'S2', '2020-01-02 00:00:00', 'AP2'), "
				+ "(1, 99, 'S3', '2020-01-03 00:00:00', 'AP2'), (2, 2748, 'S4', '2020-01-03 00:00:00', 'AP2')");
		// client 0xABC = 2748
		List<Map<Object, Object>> rows = ask(3600, "<clientDeviceMAC>ABC</clientDeviceMAC>"
				+ metrics("last time", "last network device", "network device MAC") + "<axis>SSId seen</axis>").rows();
		assertEquals(2, rows.size());
		assertRow(rows.get(0), "SSId seen", "S2", "last time", T2, "last network device", "ap-two", "network device MAC", "AP2");
		assertRow(rows.get(1), "SSId seen", "S1", "last time", T1, "last network device", "ap-one", "network device MAC", "AP1");
	}

	@Test
	public void clientDeviceInformationDescribesTheClientAskedFor() throws Exception {
		String metrics = metrics("1st time seen ever", "comment", "IP4", "OS/type", "vendor", "UserName", "location watched",
				"monitored");
		List<Map<Object, Object>> rows = ask(3600, "<clientDeviceMAC>C1</clientDeviceMAC>" + metrics
				+ "<axis>client device information</axis>").rows();
		assertEquals(1, rows.size());
		assertRow(rows.get(0), "client device information", "laptop", "1st time seen ever", "2020-01-01 00:00:00.0", "comment", "hi",
				"IP4", "10.0.0.1", "OS/type", "Linux", "vendor", "Apple", "UserName", "u1", "location watched", true, "monitored", null);
		// C2 has null ip4, seen1st and comment, and `located` is false; the null IP has to come
		// back as null.
		rows = ask(3600, "<clientDeviceMAC>C2</clientDeviceMAC>" + metrics + "<axis>client device information</axis>").rows();
		assertRow(rows.get(0), "client device information", "phone", "IP4", null, "vendor", "Samsung", "location watched", false);
		// without a MAC the axis matches no client
		assertTrue(ask(3600, metrics + "<axis>client device information</axis>").rows().isEmpty());
	}

	@Test
	public void deviceUsedListsTheUsersDevicesNewestFirstOrAsAsked() throws Exception {
		// The MACs are numbers: 2748, 2749 and 2750 are 0xabc, 0xabd and 0xabe. Only the first two
		// belong to u1.
		sql("insert into view_hm_repo_deviceuserd (owner, clientdevicemac, apmac, lastseen, os_type, vendor, username, "
				+ "clienthostname) values (1, 2748, 10, '2020-01-01 00:00:00', 'Linux', 'Apple', 'u1', 'laptop'), "
				+ "(1, 2749, 11, '2020-01-02 00:00:00', 'iOS', 'Samsung', 'u1', 'phone'), "
				+ "(1, 2750, 11, '2020-01-03 00:00:00', 'iOS', 'Samsung', 'u2', 'pad')");
		String metrics = metrics("MAC", "last time", "last network device", "network device MAC", "OS/type", "vendor", "UserName");
		// MACs come back as 12 lowercase hex digits padded with zeros. AP MAC 11 ("00000000000b")
		// has no `hive_ap` row, so its device name falls back to that text. AP MAC 10 matches AP3
		// and is named 'ap-ten'. The default order is newest first.
		List<Map<Object, Object>> rows = ask(3600, "<user>u1</user>" + metrics + "<axis>device used</axis>").rows();
		assertEquals(2, rows.size());
		assertRow(rows.get(0), "device used", "phone", "MAC", "000000000abd", "last time", "2020-01-02 00:00:00.0",
				"last network device", "00000000000b", "network device MAC", "00000000000b", "OS/type", "iOS", "vendor", "Samsung");
		assertRow(rows.get(1), "device used", "laptop", "MAC", "000000000abc", "last network device", "ap-ten",
				"network device MAC", "00000000000a", "UserName", "u1");
		// An ascending sort on "last time" replaces the default order and puts the 2020-01-01
		// laptop first.
		rows = ask(3600, "<user>u1</user>" + metrics + orderby("last time", "asc") + "<axis>device used</axis>").rows();
		assertEquals("laptop", rows.get(0).get("device used"));
		assertEquals("phone", rows.get(1).get("device used"));
	}

	@Test
	public void userInformationDescribesTheUserAskedFor() throws Exception {
		// The owner-2 'u1' row must not be picked up; u2 has null seen1st, email and comment.
		sql("insert into user_name_info (owner, username, seen1st, userprofile, email, comment) values "
				+ "(1, 'u1', '2020-01-01 00:00:00', 'staff', 'u1@example.com', 'note'), (1, 'u2', null, 'guest', null, null), "
				+ "(2, 'u1', null, 'other', null, null)");
		// The "user information" column carries the user's comment, and seen1st comes back as
		// milliseconds (T1).
		List<Map<Object, Object>> rows = ask(3600, "<user>u1</user>" + metrics("1st time seen ever", "User Profile", "eMail")
				+ "<axis>user information</axis>").rows();
		assertEquals(1, rows.size());
		assertRow(rows.get(0), "user information", "note", "1st time seen ever", T1, "User Profile", "staff", "eMail", "u1@example.com");
		rows = ask(3600, "<user>u2</user>" + metrics("1st time seen ever", "User Profile") + "<axis>user information</axis>").rows();
		// Null columns pass through as null and are not dropped.
		assertRow(rows.get(0), "user information", null, "1st time seen ever", null, "User Profile", "guest");
	}

	@Test
	public void ssidAuthenticatedListsTheUsersSsidsNewestFirst() throws Exception {
		// authentication keeps the method's code as a character: 2 is WPA-PSK, 4 is 802.1X
		sql("insert into user_name_seen (owner, username, mac, ssid, lastseen, networkdevicemac, authentication) values "
				+ "(1, 'u1', 1, 'S1', '2020-01-01 00:00:00', 10, chr(2)), (1, 'u1', 1, 'S2', '2020-01-02 00:00:00', 11, chr(4)), "
				+ "(1, 'u2', 2, 'S3', '2020-01-03 00:00:00', 11, chr(4))");
		List<Map<Object, Object>> rows = ask(3600, "<user>u1</user>"
				+ metrics("last time", "last network device", "network device MAC", "authentication") + "<axis>SSId authenticated</axis>")
				.rows();
		// Newest first: S2 seen on 2020-01-02, then S1.
		assertEquals(2, rows.size());
		assertRow(rows.get(0), "SSId authenticated", "S2", "last time", T2, "last network device", "00000000000b",
				"network device MAC", "00000000000b", "authentication", "802.1X");
		assertRow(rows.get(1), "SSId authenticated", "S1", "last time", T1, "last network device", "ap-ten",
				"network device MAC", "00000000000a", "authentication", "WPA-PSK");
	}

	@Test
	public void metricNamesAndSamplesTheAxesDoNotDefine() throws Exception {
		// a name: code 1 and the name, from a list axis and a drill-down; a sample without a table: code 3 and the name
		String[][] cases = { { "SSId authenticated", "3600", "last time", "no such metric", "1" },
				{ "ssid association list for client", "3600", "bytes", "no such metric", "1" },
				{ "ssid association list for client", "300", "bytes", "bytes", "3" } };
		for (String[] c : cases) {
			// Calls the raw `ask`, because the two-argument helper would fail on any nonzero code.
			Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>" + c[1] + "</sample>"
					+ "<user>u1</user>" + DOMAIN + metrics(c[2], c[3]) + "<axis>" + c[0] + "</axis>");
			assertEquals(reply.xml, Integer.parseInt(c[4]), reply.code);
			assertEquals(c[3], reply.message);
		}
		// left out by an axis made of series: each series asks only for the names it defines
		clientData();
		List<Map<Object, Object>> rows = ask(3600, "<clientDeviceMAC>C2</clientDeviceMAC>" + DOMAIN
				+ metrics("client MAC", "no such metric") + "<axis>client detail</axis>").rows();
		assertRow(rows.get(0), "client MAC", "C2", "bytes", 100L, "client detail", "phone");
	}

	@Test
	public void userBreakDownNamesClientsByTheirTextMac() throws Exception {
		appData();
		// Only the hourly table gets the seconds and 2.4 GHz byte counts, and sample 3600 reads
		// that table.
		sql("update hm_repo_app_data_hour set seconds = 10, rx24bytecount = bytes");
		Reply reply = ask(3600, "<user>u1</user>" + DOMAIN
				+ "<metrics><entry><key>inbound 2.4 GHz BPS</key><value>117</value></entry></metrics><axis>time for user</axis>");
		List<Map<Object, Object>> rows = reply.rows();
		// u1's bytes in the window are 100 at 3600000 and 50 at 7200000, one time row each; 100 /
		// 10 s = 10 and 50 / 10 s = 5.
		assertEquals(2, rows.size());
		for (int i = 0; i < 2; i++) {
			// Each metric cell is a map whose "BreakDown" map is keyed by client MAC text; each
			// entry holds the client's name and value.
			Map<?, ?> bps = (Map<?, ?>) rows.get(i).get("inbound 2.4 GHz BPS");
			Map<?, ?> c1 = (Map<?, ?>) ((Map<?, ?>) bps.get("BreakDown")).get("C1");
			assertEquals("laptop", c1.get("name"));
			// 100 and 50 bytes over 10 seconds
			assertEquals(reply.xml, i == 0 ? 10L : 5L, ((Number) c1.get("inbound 2.4 GHz BPS")).longValue());
		}
		// network devices are named by their host name
		reply = ask(3600, "<user>u1</user>" + DOMAIN
				+ "<metrics><entry><key>network devices</key><value>117</value></entry></metrics><axis>time for user</axis>");
		Map<?, ?> devices = (Map<?, ?>) reply.rows().get(0).get("network devices");
		assertEquals("ap-one", ((Map<?, ?>) ((Map<?, ?>) devices.get("BreakDown")).get("AP1")).get("name"));
	}
}
