/*
 * Runs the client top-N axes end to end and checks each reply against sums worked out by hand from
 * seeded client rows. stats() writes raw statistics and rolled() writes the same clients into the
 * hour and day tables. clients() runs both, so each sample in SAMPLES sees matching data, and
 * noName() adds a nameless client to all three tables. ask() builds a request for domain 1 over
 * [0, 10800000]. Tests without a sample loop place rows relative to the clock, for axes that read
 * recent time instead of the request window.
 */
package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/** Issue 7: the client top-N axes over hm_client_stats (sample 60) and the hour/day client tables. */
public class ClientAxesTest extends ReportTestBase {

	static final String DOMAIN = "<condition>com.ah.nms.worker.report.refactor.condition.DomainCondition</condition>";

	/** Three clients of owner 1 (and one of owner 2) in the given rolled-up client table. */
	static void rolled(String table) throws Exception {
		// C1 has only 2.4 GHz bytes (100+50, then 10), C2 only 5 GHz bytes (200+100) and C3 only
		// wired bytes (10+5). Owner 2's 9999 must never count. Airtime is stored per radio as
		// well.
		sql("insert into " + table + " (owner, timestamp, apmac, clientmac, radiotype, osname, vendor, username, "
				+ "userprofilename, ssid, collectperiod, rx24framebytecount, tx24framebytecount, rx5framebytecount, "
				+ "tx5framebytecount, rxwiredframebytecount, txwiredframebytecount, rx24airtime, tx24airtime, rx5airtime, tx5airtime) values "
				+ "(1, 3600000, 'AP1', 'C1', 1, 'Linux', 'V1', 'bob', 'P1', 'S1', 600, 100, 50, 0, 0, 0, 0, 30, 120, 0, 0), "
				+ "(1, 7200000, 'AP1', 'C1', 1, 'Linux', 'V1', 'bob', 'P1', 'S1', 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0), "
				+ "(1, 3600000, 'AP1', 'C2', 2, 'Win', 'V2', 'amy', 'P1', 'S1', 600, 0, 0, 200, 100, 0, 0, 0, 0, 300, 30), "
				+ "(1, 3600000, 'AP2', 'C3', 3, 'Win', 'V2', 'amy', 'P2', 'S2', 600, 0, 0, 0, 0, 10, 5, 0, 0, 0, 0), "
				+ "(2, 3600000, 'AP1', 'C1', 1, 'Linux', 'V1', 'bob', 'P1', 'S1', 600, 9999, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
	}

	/** The same clients as raw statistics, for the minute sample's sub-query (times within the request). */
	static void stats() throws Exception {
		// The raw table has one rx/tx pair and fractional airtimes. 0.05 and 0.2 match the rolled
		// 30 and 120 over the 600 collect period.
		sql("insert into hm_client_stats (owner, timestamp, apmac, clientmac, radiotype, osname, vendor, username, "
				+ "userprofilename, ssidname, collectperiod, rxframebytecount, txframebytecount, rxairtime, txairtime) values "
				+ "(1, 3600000, 'AP1', 'C1', 1, 'Linux', 'V1', 'bob', 'P1', 'S1', 600, 100, 50, 0.05, 0.2), "
				+ "(1, 3660000, 'AP1', 'C1', 1, 'Linux', 'V1', 'bob', 'P1', 'S1', 600, 10, 0, 0, 0), "
				+ "(1, 3600000, 'AP1', 'C2', 2, 'Win', 'V2', 'amy', 'P1', 'S1', 600, 200, 100, 0.5, 0.05), "
				+ "(1, 3600000, 'AP2', 'C3', 3, 'Win', 'V2', 'amy', 'P2', 'S2', 600, 10, 5, 0, 0), "
				+ "(2, 3600000, 'AP1', 'C1', 1, 'Linux', 'V1', 'bob', 'P1', 'S1', 600, 9999, 0, 0, 0)");
	}

	/**
	 * Each test loop runs these three samples; stats() supplies sample 60 and ROLLED the other
	 * two.
	 */
	static final int[] SAMPLES = { 60, 3600, 86400 };
	static final String[] ROLLED = { "hm_repo_client_data_hour", "hm_repo_client_data_date" };

	/** The clients at every sample: raw statistics and the hour and day tables. */
	static void clients() throws Exception {
		stats();
		for (String table : ROLLED) {
			rolled(table);
		}
	}

	/** A client without OS, vendor or user name on AP2, on one radio (1: 2.4 GHz, 3: wired), at every sample. */
	static void noName(String mac, int radio, long rx, long tx) throws Exception {
		// Given the column order below (rx24, tx24, rxwired, txwired, then the 5 GHz pair set to
		// 0), radio 1 puts rx and tx in the 2.4 GHz columns and any other radio puts them in the
		// wired columns.
		String bytes = radio == 1 ? rx + ", " + tx + ", 0, 0" : "0, 0, " + rx + ", " + tx;
		sql("insert into hm_client_stats (owner, timestamp, apmac, clientmac, radiotype, collectperiod, rxframebytecount, txframebytecount) "
				+ "values (1, 3600000, 'AP2', '" + mac + "', " + radio + ", 600, " + rx + ", " + tx + ")");
		for (String table : ROLLED) {
			sql("insert into " + table + " (owner, timestamp, apmac, clientmac, radiotype, rx24framebytecount, tx24framebytecount, "
					+ "rxwiredframebytecount, txwiredframebytecount, rx5framebytecount, tx5framebytecount) values (1, 3600000, 'AP2', '"
					+ mac + "', " + radio + ", " + bytes + ", 0, 0)");
		}
	}

	static Reply ask(int sample, String axis, String extra, String... metrics) throws Exception {
		// Unlike the application tests, the metrics come before extra, so any extra order element
		// follows the metric list.
		Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>" + sample
				+ "</sample>" + DOMAIN + metrics(metrics) + extra + "<axis>" + axis + "</axis>");
		return reply;
	}

	static Reply ok(Reply reply, int rows) {
		// Returns the reply, so a call can assert and read its rows in one expression.
		assertEquals(reply.xml, 0, reply.code);
		assertEquals(reply.xml, rows, reply.rows().size());
		return reply;
	}

	@Test
	public void bandwidthConsumingVendor() throws Exception {
		clients();
		for (int sample : SAMPLES) {
			// V1 is C1's 100+50+10 = 160. V2 is C2's 300 plus C3's wired 15 = 315, of which 10 is
			// inbound wired.
			Reply reply = ok(ask(sample, "bandwidth consuming vendor", "", "bytes", "inbound wired bytes"), 2);
			assertEquals(160L, row(reply, "vendor", "V1").get("bytes"));
			Map<Object, Object> v2 = row(reply, "bandwidth consuming vendor", "V2");
			assertEquals(315L, v2.get("bytes"));
			assertEquals(10L, v2.get("inbound wired bytes"));
		}
	}
	@Test
	public void clientWithMostAirtime() throws Exception {
		clients();
		for (int sample : SAMPLES) {
			// C2's 0.5 + 0.05 = 0.55 beats C1's 0.05 + 0.2 = 0.25, so C2 is row 0. These are boxed
			// Double comparisons and need exact equality.
			Reply reply = ok(ask(sample, "client w/ the most airtime usage", "", "total airtime %", "transmitting airtime %"), 3);
			assertEquals("C2", reply.rows().get(0).get("clientmac"));
			assertEquals(0.55, row(reply, "clientmac", "C2").get("total airtime %"));
			assertEquals(0.05, row(reply, "clientmac", "C2").get("transmitting airtime %"));
			assertEquals(0.25, row(reply, "clientmac", "C1").get("total airtime %"));
			assertEquals(0.2, row(reply, "clientmac", "C1").get("transmitting airtime %"));
		}
	}

	@Test
	public void bandwidthConsumerAddsSeriesColumnsAndHostNames() throws Exception {
		clients();
		// Only C1 gets a host name, so its row is found by laptop while C2 and C3 keep their MACs.
		sql("insert into client_device_info (owner, mac, hostname, os_type) values (1, 'C1', 'laptop', 'Linux')");
		for (int sample : SAMPLES) {
			Reply reply = ok(ask(sample, "bandwidth consumer", "", "bytes", "OS/type", "vendor", "UserNames"), 3);
			Map<Object, Object> c1 = row(reply, "bandwidth consumer", "laptop");
			assertEquals(160L, c1.get("bytes"));
			assertEquals("V1", c1.get("vendor"));
			assertEquals("bob", c1.get("UserNames"));
			Map<Object, Object> c2 = row(reply, "bandwidth consumer", "C2");
			assertEquals(300L, c2.get("bytes"));
			assertEquals("Win", c2.get("OS/type"));
			// C3 has only wired bytes, and on this axis it reports 0.
			assertEquals(0L, row(reply, "bandwidth consumer", "C3").get("bytes"));
		}
	}

	@Test
	public void bandwidthConsumingOSGivesPercentOfAllBytes() throws Exception {
		clients();
		// C4 adds 25 wired bytes with no OS, so the total is 160 + 315 + 25 = 500: Win's 315 is
		// 63.0 percent and Linux's 160 is 32.0.
		noName("C4", 3, 20, 5);
		for (int sample : SAMPLES) {
			Reply reply = ok(ask(sample, "bandwidth consuming OS/type", "", "bytes", "percent usage"), 3);
			assertEquals(315L, row(reply, "osname", "Win").get("bytes"));
			assertEquals(63.0, row(reply, "osname", "Win").get("percent usage"));
			assertEquals(32.0, row(reply, "bandwidth consuming OS/type", "Linux").get("percent usage"));
		}
	}

	@Test
	public void bandwidthUserAddsTopApplicationFromFunction() throws Exception {
		clients();
		// Top applications: bob's 5 (100) beats 6 (50), amy's 7 (70) beats 8 (10), and the
		// user-less C4 has application 9 (500).
		for (String table : new String[] { "hm_repo_app_data", "hm_repo_app_data_hour", "hm_repo_app_data_date" }) {
			sql("insert into " + table + " (owner, timestamp, apmac, clientmac, username, application, bytes) values "
				+ "(1, 3600000, 'AP1', 'C1', 'bob', 5, 100), (1, 7200000, 'AP1', 'C1', 'bob', 6, 50), "
				+ "(1, 3600000, 'AP1', 'C2', 'amy', 7, 70), (1, 7200000, 'AP2', 'C3', 'amy', 8, 10), (1, 3600000, 'AP2', 'C4', null, 9, 500)");
		}
		// C4 is a 2.4 GHz client with 4 + 1 = 5 bytes, so its row is found by bytes 5L.
		noName("C4", 1, 4, 1);
		for (int sample : SAMPLES) {
		Reply reply = ok(ask(sample, "bandwidth user", "", "bytes", "top application", "last client MAC"), 3);
		assertEquals(9, row(reply, "bytes", 5L).get("top application"));
		Map<Object, Object> bob = row(reply, "bandwidth user", "bob");
		assertEquals(160L, bob.get("bytes"));
		assertEquals(5, bob.get("top application"));
		Map<Object, Object> amy = row(reply, "username", "amy");
		// amy's 300 is C2 alone; C3's wired 15 is not added, as in the consumer axis.
		assertEquals(300L, amy.get("bytes"));
		assertEquals(7, amy.get("top application"));
		assertEquals("C3", amy.get("last client MAC"));
		}
		// The page of amy and bob keeps its series values, though the series ranks C4's 500 application bytes first
		Reply page = ok(ask(3600, "bandwidth user", "<rows>2</rows>", "bytes", "top application", "last client MAC"), 2);
		assertEquals("C3", row(page, "username", "amy").get("last client MAC"));
	}

	@Test
	public void bandwidthConsumingDeviceNamesAPs() throws Exception {
		clients();
		// Only AP1 gets a host name, so AP2 is found by MAC.
		sql("insert into hive_ap (id, owner, macaddress, hostname) values (1, 1, 'AP1', 'lobby')");
		for (int sample : SAMPLES) {
			Reply reply = ok(ask(sample, "bandwidth consuming device", "", "bytes", "total distinct client devices"), 2);
			Map<Object, Object> ap1 = row(reply, "bandwidth consuming device", "lobby");
			// AP1 serves C1 (160) and C2 (300): the 475 total less AP2's wired 15.
			assertEquals(475L - 15L, ap1.get("bytes"));
			assertEquals(2L, ap1.get("total distinct client devices"));
			assertEquals(15L, row(reply, "MAC", "AP2").get("bytes"));
		}
	}

	@Test
	public void bandwidthProviderTotalsAndGroupsBy() throws Exception {
		clients();
		// Map node 9 names the total row when groupBy 0 is asked with topology 9.
		sql("insert into map_node (id, owner, mapname) values (9, 1, 'campus')");
		String[] metrics = { "bytes", "total distinct client devices", "total distinct wireless client devices" };
		for (int sample : SAMPLES) {
			// 475 = 160 + 300 + 15 over three clients. C3 is wired, which leaves 2 wireless
			// clients.
			Reply total = ok(ask(sample, "bandwidth provider", "<groupBy>0</groupBy><topology>9</topology>", metrics), 1);
			assertEquals(475L, total.rows().get(0).get("bytes"));
			assertEquals(3L, total.rows().get(0).get("total distinct client devices"));
			assertEquals(2L, total.rows().get(0).get("total distinct wireless client devices"));
			assertEquals("campus", total.rows().get(0).get("bandwidth provider"));
			Reply device = ok(ask(sample, "bandwidth provider", "<groupBy>124</groupBy>", metrics), 2);
			assertEquals(460L, row(device, "bandwidth provider", "AP1").get("bytes"));
			// Profile P2 holds only C3's 15 bytes; SSID S1 holds C1 and C2.
			Reply profile = ok(ask(sample, "bandwidth provider", "<groupBy>126</groupBy>", metrics), 2);
			assertEquals(15L, row(profile, "bandwidth provider", "P2").get("bytes"));
			Reply ssid = ok(ask(sample, "bandwidth provider", "<groupBy>127</groupBy>", metrics), 2);
			assertEquals(2L, row(ssid, "bandwidth provider", "S1").get("total distinct client devices"));
		}
	}

	@Test
	public void devicesWithMostClientsCountsTheLastHourByBytesOrByTheOrder() throws Exception {
		long now = System.currentTimeMillis();
		// On AP1, C1 and C2 are stamped within two minutes. On AP2, C3 has 501 bytes and C4 is two
		// hours old, outside the last hour.
		sql("insert into hm_client_stats (owner, timestamp, apmac, clientmac, radiotype, collectperiod, rxframebytecount, txframebytecount) values "
				+ "(1, " + (now - 60000) + ", 'AP1', 'C1', 1, 60, 1, 1), (1, " + (now - 120000) + ", 'AP1', 'C2', 2, 60, 1, 1), "
				+ "(1, " + (now - 60000) + ", 'AP2', 'C3', 1, 60, 500, 1), (1, " + (now - 7200000) + ", 'AP2', 'C4', 1, 60, 1, 1)",
				"insert into map_node (id, owner, mapname) values (3, 1, 'floor')",
				"insert into hive_ap (id, owner, macaddress, hostname, map_container_id) values (1, 1, 'AP1', 'lobby', 3)");
		// Without an order the devices rank by bytes, so AP2 (501 bytes, 1 client) comes first
		// although AP1 has 2 clients.
		Reply reply = ok(ask(3600, "devices with the most clients", "", "total distinct client devices"), 2);
		assertEquals("AP2", reply.rows().get(0).get("MAC"));
		assertEquals(501L, reply.rows().get(0).get("bytes"));
		assertEquals(1L, reply.rows().get(0).get("total distinct client devices"));
		Map<Object, Object> ap1 = row(reply, "devices with the most clients", "lobby");
		assertEquals(2L, ap1.get("total distinct client devices"));
		// AP1's topology name comes through its map_container_id 3.
		assertEquals("floor", ap1.get("topology"));
		String order = "<orderby><name>total distinct client devices</name><sortorder>desc</sortorder></orderby>";
		// Ordering by distinct clients, descending, puts AP1 with 2 first.
		reply = ok(ask(3600, "devices with the most clients", order, "MAC"), 2);
		assertEquals("AP1", reply.rows().get(0).get("MAC"));
		assertEquals(2L, reply.rows().get(0).get("total distinct client devices"));
	}

	@Test
	public void clientsWithAssociationFailuresOfTheLastDay() throws Exception {
		long now = System.currentTimeMillis();
		// This is the shared tail of the failure rows: eventtype, objecttype, currentstate and
		// code.
		String fail = ", 3, 1, 2, 117440512)";
		// C1 fails twice within the day. C2 has one counted failure, one two days old outside the
		// day, and one with currentstate 1 that is not counted.
		sql("insert into view_hm_repo_clientfail (owner, timestamp, apmac, remoteid, clientusername, ssid, eventtype, objecttype, currentstate, code) values "
				+ "(1, " + (now - 60000) + ", 'AP1', 'C1', 'bob', 'S1'" + fail + ", (1, " + (now - 120000) + ", 'AP1', 'C1', 'bob', 'S1'" + fail
				+ ", (1, " + (now - 60000) + ", 'AP1', 'C2', 'amy', 'S1'" + fail + ", (1, " + (now - 172800000L) + ", 'AP1', 'C2', 'amy', 'S1'" + fail
				+ ", (1, " + (now - 60000) + ", 'AP1', 'C2', 'amy', 'S1', 3, 1, 1, 117440512)",
				"insert into client_device_info (owner, mac, hostname) values (1, 'C1', 'laptop')");
		Reply reply = ok(ask(3600, "client w/ association failures", "", "MAC", "association failures"), 2);
		// C1 leads with 2 and is named laptop; C2 has no host and keeps its MAC.
		assertEquals("laptop", reply.rows().get(0).get("client w/ association failures"));
		assertEquals(2L, reply.rows().get(0).get("association failures"));
		assertEquals(1L, row(reply, "client w/ association failures", "C2").get("association failures"));
	}

	/** G16: a MetricsTop without a minute sub-query reads the minute table and binds its time range at sample 60. */
	@Test
	public void plainMetricsTopBindsTheTimeRangeAtTheMinuteSample() throws Exception {
		// Owner 1's rows at 3600000 and 7200000 sum to 1+2+3+4+5+6 = 21 and 10. amy's row at
		// 10800000 and owner 2's row fall outside.
		sql("insert into hm_repo_app_data (owner, timestamp, clientmac, username, rx24bytecount, tx24bytecount, rx5bytecount, "
				+ "tx5bytecount, rxwiredbytecount, txwiredbytecount) values (1, 3600000, 'C1', 'bob', 1, 2, 3, 4, 5, 6), "
				+ "(1, 7200000, 'C2', 'bob', 10, 0, 0, 0, 0, 0), (1, 10800000, 'C3', 'amy', 100, 0, 0, 0, 0, 0), "
				+ "(2, 3600000, 'C4', 'eve', 1000, 0, 0, 0, 0, 0)");
		Map<Object, Object> row = ok(ask(60, "bandwidth for application group", "", "bytes", "client devices", "users"), 1).rows().get(0);
		// That gives 31 bytes on C1 and C2 from bob alone.
		assertEquals(31L, row.get("bytes"));
		assertEquals(2L, row.get("client devices"));
		assertEquals(1L, row.get("users"));
	}

	@Test
	public void unknownMetricIsAnsweredWithCode1AndItsName() throws Exception {
		// A metric name the axis does not define gives code 1, with that name as the message.
		Reply reply = ask(3600, "bandwidth consuming vendor", "", "bytes", "no such metric");
		assertEquals(1, reply.code);
		assertEquals("no such metric", reply.message);
	}
}
