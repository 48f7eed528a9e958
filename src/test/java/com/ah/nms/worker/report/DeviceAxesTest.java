/*
 * Tests each top-N report axis over device, interface, port, client-count, alarm, version and
 * compliance data: each test seeds the test database through sql(), calls ask() and reads the
 * reply's rows. Many tests seed the same figures into a raw table and into all four rollup tables,
 * then loop over SAMPLES, so one set of expectations has to hold whichever table a sample is
 * answered from. ok() wraps ask() with owner 1, a three-hour window and a check for code 0, and
 * onMap(), stats() and rollups() seed data before it is called. Most seeds add an owner-2 row that
 * the owner filter must leave out. The condition strings DOMAIN, MAP and ALL are appended to the
 * request XML.
 */
package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/** Network device, interface and port top-N axes, each answered from its own rows. */
public class DeviceAxesTest extends ReportTestBase {

	/**
	 * Opening of a condition element; each constant below closes it with a class name and
	 * "</condition>", so DOMAIN is one complete element.
	 */
	static final String C = "<condition>com.ah.nms.worker.report.refactor.condition.";
	static final String DOMAIN = C + "DomainCondition</condition>";
	/** Scoped to map 7, as the management server sends it: the custom-SQL axes need network_device_history joined. */
	static final String MAP = "<topology>7</topology>" + C + "DeviceHistoryTimeStampCondition</condition>" + C
			+ "TopologyCondition</condition>" + DOMAIN;
	/** The whole network: topology 0 drops the map filter but keeps the device join. */
	static final String ALL = MAP.replace("<topology>7<", "<topology>0<");
	/**
	 * The looping tests seed identical figures into a raw table and all four rollup tables, so
	 * each of these sample values must give the same rows; 300 is absent because it has no table
	 * of its own, as the last test shows.
	 */
	static final int[] SAMPLES = { 60, 3600, 86400, 604800, -1 };

	/** Asks owner 1 over [0, 3 h) and expects code 0. */
	static Reply ok(int sample, String extra, String axis, String... aliases) throws Exception {
		// endTime 10800000 ms is 3 h. The extra string carries conditions, group-by, rows or order
		// elements, and it goes before the metrics and axis elements.
		Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>" + sample
				+ "</sample>" + extra + metrics(aliases) + "<axis>" + axis + "</axis>");
		// reply.xml is the failure message, so a wrong code prints the whole reply.
		assertEquals(reply.xml, 0, reply.code);
		return reply;
	}

	/** The same rows into the hour, date, week and month table. */
	static void rollups(String table, String columnsAndValues) throws Exception {
		// Putting identical rows into the hour, date, week and month tables lets one expectation
		// cover every rollup sample.
		for (String suffix : new String[] { "_hour", "_date", "_week", "_month" }) {
			sql("insert into " + table + suffix + " " + columnsAndValues);
		}
	}

	static void stats(String columns, String values) throws Exception {
		// The first five columns are fixed, so each values tuple starts with owner, timestamp,
		// apmac, radiotype, collectperiod and then the given columns in order. For example,
		// (1,60000,'AP1',1,600,100,50) is owner 1, AP1, radio 1 and a 600 period, followed by 100
		// and 50.
		sql("insert into hm_interface_stats (owner,timestamp,apmac,radiotype,collectperiod," + columns + ") values " + values);
	}

	/** Devices of owner 1 on map 7 (named "Floor 1"), AP1 named "ap-one". */
	static void onMap(String... macs) throws Exception {
		// The map and AP1's hive_ap row are inserted even when no MAC is given, which is why tests
		// call onMap() only to get the "ap-one" name. Only the given MACs get a history row that
		// places them on map 7.
		sql("insert into map_node (id, owner, mapname) values (7, 1, 'Floor 1')",
				"insert into hive_ap (id, owner, macaddress, hostname) values (1, 1, 'AP1', 'ap-one')");
		for (String mac : macs) {
			// A device without a history row naming map 7 drops out of MAP-scoped replies, as the
			// alarm and version tests expect for AP3.
			sql("insert into network_device_history (mac, owner, topologygroup) values ('" + mac + "', 1, '{7}')");
		}
	}

	static Object get(Reply reply, int index, String column) {
		// Rows come in the reply's order, so index 0 is the top entry.
		return reply.rows().get(index).get(column);
	}

	@Test
	public void bandwidthProviderForDeviceSumsEachDevicesBytesAtEverySample() throws Exception {
		// With no MACs this only gives AP1 its host name; DOMAIN alone applies no map filter.
		onMap();
		// AP1: 100+50+200+80+10+5 and 1+2+3+4+5+6 = 466 bytes, 101 inbound at 2.4 GHz, 11 outbound wired
		String bytes = "rx24bytecount,tx24bytecount,rx5bytecount,tx5bytecount,rxwiredbytecount,txwiredbytecount";
		// Owner 2's 99999 must not reach AP1's 466, and AP2's single 1000 puts it first.
		rollups("hm_repo_network_interface", "(owner,timestamp,apmac," + bytes + ") values (1,3600000,'AP1',100,50,200,80,10,5),"
				+ "(1,7200000,'AP1',1,2,3,4,5,6),(1,3600000,'AP2',1000,0,0,0,0,0),(2,3600000,'AP1',99999,0,0,0,0,0)");
		// Radio types 1, 2 and 3 carry the same 2.4 GHz, 5 GHz and wired byte figures as the
		// rollup columns, so the raw table gives the same sums at sample 60.
		stats("rxbytecount,txbytecount", "(1,60000,'AP1',1,600,100,50),(1,60000,'AP1',2,600,200,80),(1,60000,'AP1',3,600,10,5),"
				+ "(1,660000,'AP1',1,600,1,2),(1,660000,'AP1',2,600,3,4),(1,660000,'AP1',3,600,5,6),(1,60000,'AP2',1,600,1000,0),"
				+ "(2,60000,'AP1',1,600,99999,0)");
		for (int sample : SAMPLES) {
			Reply reply = ok(sample, DOMAIN, "bandwidth provider for device", "bytes", "inbound 2.4 GHz bytes", "outbound wired bytes");
			assertEquals(reply.xml, 2, reply.rows().size());
			assertEquals("AP2", get(reply, 0, "apmac"));
			assertEquals(1000L, get(reply, 0, "bytes"));
			// AP2 has no hive_ap row, so its axis cell falls back to its MAC, while AP1's is its
			// host name.
			assertEquals("AP2", get(reply, 0, "bandwidth provider for device"));
			Map<Object, Object> ap1 = reply.rows().get(1);
			assertEquals(466L, ap1.get("bytes"));
			assertEquals(101L, ap1.get("inbound 2.4 GHz bytes"));
			assertEquals(11L, ap1.get("outbound wired bytes"));
			assertEquals("ap-one", ap1.get("bandwidth provider for device"));
		}
	}

	@Test
	public void bandwidthProviderOfInterfaceGivesOneTotalOrARowPerGroup() throws Exception {
		// Both devices are on map 7, so MAP keeps them, and owner 2's AP1 row is dropped by owner.
		onMap("AP1", "AP2");
		rollups("hm_repo_network_interface", "(owner,timestamp,apmac,ssid,userprofilename,rx24bytecount,tx24bytecount,rx5bytecount,"
				+ "tx5bytecount,rxwiredbytecount,txwiredbytecount) values (1,3600000,'AP1','corp','staff',100,0,20,0,0,0),"
				+ "(1,3600000,'AP2','guest','visitor',10,0,0,0,0,0),(1,7200000,'AP2','corp','staff',1,0,0,0,0,0),"
				+ "(2,3600000,'AP1','corp','staff',99999,0,0,0,0,0)");
		stats("rxbytecount,txbytecount", "(1,60000,'AP1',1,600,100,0),(1,60000,'AP1',2,600,20,0),(1,60000,'AP2',1,600,10,0),"
				+ "(1,660000,'AP2',1,600,1,0),(2,60000,'AP1',1,600,99999,0)");
		for (int sample : SAMPLES) {
			// Group-by 0 gives one total row labelled with the map's name: AP1 100 + 20 plus AP2
			// 10 + 1 makes 131, of which 20 is AP1's 5 GHz inbound.
			Reply total = ok(sample, "<groupBy>0</groupBy>" + MAP, "bandwidth provider(interface)", "bytes", "inbound 5 GHz bytes");
			assertEquals(total.xml, 1, total.rows().size());
			assertEquals(131L, get(total, 0, "bytes"));
			assertEquals(20L, get(total, 0, "inbound 5 GHz bytes"));
			assertEquals("Floor 1", get(total, 0, "bandwidth provider(interface)"));
		}

		// This runs only at sample 3600, where the rollup rows carry an ssid (the raw stats rows
		// here have none). corp is 100 + 20 + 1 = 121 and guest is 10.
		Reply bySsid = ok(3600, "<groupBy>127</groupBy>" + MAP, "bandwidth provider(interface)", "bytes");
		assertEquals(bySsid.xml, 2, bySsid.rows().size());
		// The axis cell holds the SSID, which the row also carries under "ssid".
		assertEquals("corp", get(bySsid, 0, "bandwidth provider(interface)"));
		assertEquals(121L, get(bySsid, 0, "bytes"));
		assertEquals("guest", get(bySsid, 1, "ssid"));
		assertEquals(10L, get(bySsid, 1, "bytes"));

		// by port, a group-by with no handler here: one row of all the bytes
		Reply byPort = ok(3600, "<groupBy>125</groupBy>" + MAP, "bandwidth provider(interface)", "bytes");
		assertEquals(byPort.xml, 1, byPort.rows().size());
		assertEquals(131L, get(byPort, 0, "bytes"));
	}

	@Test
	public void channelUtilizationAveragesEachDevicesRadios() throws Exception {
		// AP1: (10+20+30+10+5+6)/6 and (20+40+15)/6 average to 13; interference (11/2 and 15/2) to 6.5
		stats("rxutilization,txutilization,interferenceutilization", "(1,60000,'AP1',1,600,10,20,5),(1,60000,'AP1',2,600,30,10,6),"
				+ "(1,660000,'AP1',1,600,20,40,15),(1,60000,'AP2',1,600,50,50,0),(2,60000,'AP2',1,600,99,99,99)");
		rollups("hm_repo_network_interface", "(owner,timestamp,apmac,rx24utilization,tx24utilization,rx5utilization,tx5utilization,"
				+ "interference24utilization,interference5utilization) values (1,3600000,'AP1',10,20,30,10,5,6),"
				+ "(1,7200000,'AP1',20,40,0,0,15,0),(1,3600000,'AP2',50,50,0,0,0,0),(2,3600000,'AP2',99,99,99,99,99,99)");
		for (int sample : SAMPLES) {
			Reply reply = ok(sample, DOMAIN, "network device (interface) of Channel Utilization", "Channel Utilization %",
					"interference %", "2.4 GHz receiving %", "5 GHz transmitting %");
			assertEquals(reply.xml, 2, reply.rows().size());
			assertEquals("AP2", get(reply, 0, "MAC"));
			// AP2 has (50 + 50) / 6 = 16.666..., expected as 16.66, so the percentage is cut to
			// two decimals rather than rounded.
			assertEquals(16.66, get(reply, 0, "Channel Utilization %"));
			Map<Object, Object> ap1 = reply.rows().get(1);
			assertEquals(13.0, ap1.get("Channel Utilization %"));
			assertEquals(6.5, ap1.get("interference %"));
			// 2.4 GHz receiving is the mean of AP1's rx24 readings, (10 + 20) / 2, and 5 GHz
			// transmitting the mean of (10 + 0) / 2.
			assertEquals(15.0, ap1.get("2.4 GHz receiving %"));
			assertEquals(5.0, ap1.get("5 GHz transmitting %"));
		}
	}

	@Test
	public void airtimeUtilizationDividesAirtimeByTheCollectPeriod() throws Exception {
		// AP1: 0.25+0.5 then 0.25 average to 0.5; AP2: 0.5+0.5 on 5 GHz
		stats("rxairtime,txairtime", "(1,60000,'AP1',1,600,0.25,0.5),(1,660000,'AP1',1,600,0.25,0),(1,60000,'AP2',2,600,0.5,0.5),"
				+ "(2,60000,'AP1',1,600,0.5,0.5)");
		// Rollup airtime is given in seconds over collectperiod 600: 150 / 600 = 0.25 and 300 /
		// 600 = 0.5, the same fractions the raw rows above store directly.
		rollups("hm_repo_network_interface", "(owner,timestamp,apmac,collectperiod,rx24airtime,tx24airtime,rx5airtime,tx5airtime) values "
				+ "(1,3600000,'AP1',600,150,300,0,0),(1,7200000,'AP1',600,150,0,0,0),(1,3600000,'AP2',600,0,0,300,300),"
				+ "(2,3600000,'AP1',600,300,300,0,0)");
		for (int sample : SAMPLES) {
			Reply reply = ok(sample, DOMAIN, "network device (interface) of AirTime utilization", "AirTime utilization %",
					"2.4 GHz transmitting %", "5 GHz receiving %");
			assertEquals(reply.xml, 2, reply.rows().size());
			assertEquals("AP2", get(reply, 0, "MAC"));
			// AP2's 300/600 + 300/600 gives 1.0, ahead of AP1's 0.5. AP1's 2.4 GHz transmitting
			// averages 0.5 and 0 to 0.25.
			assertEquals(1.0, get(reply, 0, "AirTime utilization %"));
			assertEquals(0.5, get(reply, 0, "5 GHz receiving %"));
			assertEquals(0.5, get(reply, 1, "AirTime utilization %"));
			assertEquals(0.25, get(reply, 1, "2.4 GHz transmitting %"));
		}
	}

	/** At sample 60 the samples of one 10-minute window make one row: two 300 s halves at 0.5 give 0.5. */
	@Test
	public void airtimeOfOneWindowTakesAllItsSamples() throws Exception {
		stats("rxairtime,txairtime", "(1,60000,'AP1',1,300,0.5,0),(1,360000,'AP1',1,300,0.5,0)");
		Reply reply = ok(60, DOMAIN, "network device (interface) of AirTime utilization", "AirTime utilization %");
		assertEquals(0.5, get(reply, 0, "AirTime utilization %"));
	}

	@Test
	public void airtimeOfAnInterfaceWithoutAirtimeReadingsIs0() throws Exception {
		// Only the hour table gets a row, and its airtime columns stay empty. The expected 0.0
		// shows that empty readings are counted as zero instead of leaving the cell without a
		// value.
		sql("insert into hm_repo_network_interface_hour (owner,timestamp,apmac,collectperiod) values (1,3600000,'AP1',600)");
		Reply reply = ok(3600, DOMAIN, "network device (interface) of AirTime utilization", "2.4 GHz transmitting %");
		assertEquals(0.0, get(reply, 0, "2.4 GHz transmitting %"));
	}

	@Test
	public void errorsCountCrcAndBothKindsOfDropsOverTheirOwnDirection() throws Exception {
		// AP1 2.4 GHz: 100 rx frames, 90 tx, 10 CRC errors, 4 rx drops, 6 software and 4 hardware tx drops;
		// 5 GHz: 95 rx, 100 tx, 5 CRC errors, 10 rx drops. AP2: clean.
		stats("bcastrxframecount,bcasttxframecount,unirxframecount,unitxframecount,crcerrorframe,rxdropframebysw,txdropframebysw,"
				+ "txdropframebyhw", "(1,60000,'AP1',1,600,5,0,95,90,10,4,6,4),(1,60000,'AP1',2,600,0,0,95,100,5,10,0,0),"
				+ "(1,60000,'AP2',1,600,0,0,50,50,0,0,0,0),(2,60000,'AP2',1,600,0,0,50,50,50,50,50,50)");
		rollups("hm_repo_network_interface", "(owner,timestamp,apmac,rx24framecount,tx24framecount,crcerror24framecount,"
				+ "rx24dropframecountbysw,tx24dropframecountbysw,tx24dropframecountbyhw,rx5framecount,tx5framecount,crcerror5framecount,"
				+ "rx5dropframecountbysw,tx5dropframecountbysw,tx5dropframecountbyhw) values (1,3600000,'AP1',100,90,10,4,6,4,95,100,5,10,0,0),"
				+ "(1,3600000,'AP2',50,50,0,0,0,0,0,0,0,0,0,0),(2,3600000,'AP2',50,50,50,50,50,50,0,0,0,0,0,0)");
		for (int sample : SAMPLES) {
			// 39 errors are CRC 10 + 5, receive drops 4 + 10 and transmit drops 6 + 4. 385 frames
			// are received 100 + 95 and sent 90 + 100. So 39 / 424 = 9.198...%, which is cut to
			// 9.19.
			Reply reply = ok(sample, DOMAIN, "network device (port) w/ errors", "error %", "CRC error count", "Tx errors count",
					"2.4 GHz CRC error %", "2.4 GHz transmitting error %", "2.4 GHz receiving error %", "5 GHz CRC error %",
					"5 GHz receiving error %");
			assertEquals(reply.xml, 2, reply.rows().size());
			Map<Object, Object> ap1 = reply.rows().get(0);
			assertEquals("AP1", ap1.get("MAC"));
			assertEquals(9.19, ap1.get("error %")); // 39 errors / (39 + 385 frames)
			assertEquals(15L, ap1.get("CRC error count"));
			// Tx errors count 10 is the 2.4 GHz software 6 plus hardware 4 transmit drops.
			assertEquals(10L, ap1.get("Tx errors count"));
			assertEquals(9.09, ap1.get("2.4 GHz CRC error %")); // 10 / 110
			assertEquals(10.0, ap1.get("2.4 GHz transmitting error %")); // 10 / 100
			assertEquals(3.84, ap1.get("2.4 GHz receiving error %")); // 4 / 104
			assertEquals(5.0, ap1.get("5 GHz CRC error %"));
			assertEquals(9.52, ap1.get("5 GHz receiving error %")); // 10 / 105
			// AP2 has frames but no errors, so its rate is 0.0 rather than empty.
			assertEquals(0.0, get(reply, 1, "error %"));
			assertEquals(0L, get(reply, 1, "CRC error count"));
		}
	}

	@Test
	public void retriesAverageTheFourRetryRatesInTheRequestedOrder() throws Exception {
		// AP1: (avg 5 + avg 4 + avg 1 + avg 4) / 4 = 3.5; AP2: (10 + 10) / 4 = 5
		rollups("hm_repo_network_interface", "(owner,timestamp,apmac,rx24retryrate,tx24retryrate,rx5retryrate,tx5retryrate) values "
				+ "(1,3600000,'AP1',4,6,2,8),(1,7200000,'AP1',6,2,0,0),(1,3600000,'AP2',10,10,0,0),(2,3600000,'AP1',99,99,99,99)");
		stats("rxretryrate,txretryrate", "(1,60000,'AP1',1,600,4,6),(1,60000,'AP1',2,600,2,8),(1,660000,'AP1',1,600,6,2),"
				+ "(1,60000,'AP2',1,600,10,10),(2,60000,'AP1',1,600,99,99)");
		for (int sample : SAMPLES) {
			Reply reply = ok(sample, DOMAIN, "network device (port) w/ retries", "retry %", "2.4 GHz transmitting retry %");
			assertEquals(reply.xml, 2, reply.rows().size());
			assertEquals("AP2", get(reply, 0, "MAC"));
			assertEquals(5.0, get(reply, 0, "retry %"));
			assertEquals(3.5, get(reply, 1, "retry %"));
			// Only the 2.4 GHz transmit rates 6 and 2 are averaged here, giving 4.
			assertEquals(4.0, get(reply, 1, "2.4 GHz transmitting retry %"));
		}

		// Spaces around "asc" still give ascending order, so AP1's 3.5 comes before AP2's 5.
		Reply ascending = ok(3600, DOMAIN + "<orderby><name>retry %</name><sortorder> asc </sortorder></orderby>",
				"network device (port) w/ retries", "retry %");
		assertEquals("AP1", get(ascending, 0, "MAC"));
		assertEquals("AP2", get(ascending, 1, "MAC"));
	}

	@Test
	public void mostErrorForDeviceKeepsEachDevicesWorstSampleOfTheLastTwoHours() throws Exception {
		// AP2 on map 8 and owner 2's AP9 on map 7 show that ALL drops the map filter but keeps the
		// owner filter.
		onMap("AP1");
		sql("insert into network_device_history (mac, owner, topologygroup) values ('AP2', 1, '{8}')");
		sql("insert into network_device_history (mac, owner, topologygroup) values ('AP9', 2, '{7}')");
		// Timestamps are taken from the clock because the axis applies its own recent window: a is
		// 1 h ago, b 30 min ago and old 3 h ago.
		long now = System.currentTimeMillis(), a = now - 3600000, b = now - 1800000, old = now - 3 * 3600000;
		// AP1: (4 + 8) / 2 at a beats 2 / 2 at b; AP2: 10 / 2; AP2's sample of 3 h ago and owner 2's AP9 are left out
		stats("crcerrorrate", "(1," + a + ",'AP1',1,600,4),(1," + a + ",'AP1',2,600,8),(1," + b + ",'AP1',1,600,2),(1," + b
				+ ",'AP2',1,600,10),(1," + old + ",'AP2',1,600,90),(2," + b + ",'AP9',1,600,50)");
		// the window and the metrics are the axis's own: the request's are replaced
		Reply reply = ok(3600, "<rows>10</rows>" + ALL, "most error for device", "no such metric");
		assertEquals(reply.xml, 2, reply.rows().size());
		Map<Object, Object> ap1 = reply.rows().get(0);
		assertEquals("ap-one", ap1.get("most error for device"));
		// AP1's worst sample is the one at a, (4 + 8) / 2 = 6, over (2 + 0) / 2 = 1 at b. The
		// figures are expected as Long.
		assertEquals(6L, ap1.get("error %"));
		assertEquals(4L, ap1.get("2.4 GHz CRC error %"));
		assertEquals(8L, ap1.get("5 GHz CRC error %"));
		assertEquals("AP2", get(reply, 1, "MAC"));
		assertEquals(5L, get(reply, 1, "error %"));
	}

	@Test
	public void mostErrorForInterfaceListsTheWorstInterfaceFirst() throws Exception {
		onMap("AP1", "AP2");
		sql("insert into network_device_history (mac, owner, topologygroup) values ('AP9', 2, '{7}')");
		long now = System.currentTimeMillis(), a = now - 3600000, b = now - 1800000, old = now - 3 * 3600000;
		// This insert names its own columns, because these rows carry ifname and no radiotype or
		// collectperiod.
		sql("insert into hm_interface_stats (owner,timestamp,apmac,ifname,crcerrorrate,txretryrate,rxretryrate) values "
				+ "(1," + a + ",'AP1','wifi0',4,2,1),(1," + b + ",'AP1','wifi0',2,6,5),(1," + a + ",'AP1','wifi1',8,4,3),"
				+ "(1," + b + ",'AP2','wifi0',1,8,7),(1," + old + ",'AP2','wifi0',90,0,0),(2," + b + ",'AP9','wifi0',50,0,0)");
		// Each interface keeps the one sample with its highest CRC rate: AP1 wifi1 8, AP1 wifi0 4
		// (at a, not 2 at b), AP2 wifi0 1 (90 is too old). They are listed highest first.
		Reply reply = ok(60, "<rows>10</rows>" + MAP, "most error for interface", "CRC Error Rate %", "Tx Retry Rate %",
				"Interface", "Report Time");
		assertEquals(reply.xml, 3, reply.rows().size());
		assertEquals("wifi1", get(reply, 0, "Interface"));
		assertEquals(8L, get(reply, 0, "CRC Error Rate %"));
		assertEquals("ap-one", get(reply, 1, "most error for interface"));
		assertEquals("wifi0", get(reply, 1, "Interface"));
		assertEquals(4L, get(reply, 1, "CRC Error Rate %"));
		// Tx retry 2 and Report Time a come from the same sample as CRC 4, even though b has the
		// higher tx retry 6. So the whole worst row is kept, not each column's maximum.
		assertEquals(2L, get(reply, 1, "Tx Retry Rate %"));
		assertEquals(a, get(reply, 1, "Report Time"));
		assertEquals("AP2", get(reply, 2, "MAC"));
		assertEquals(1L, get(reply, 2, "CRC Error Rate %"));
	}

	@Test
	public void errorTypesAddCrcRetryAndTransmitErrorRates() throws Exception {
		// AP1: 2+4+6+8+100*10/150 = 26.67 then 4+2 = 6, average 16.33; AP2: 1+1+1+1 = 4
		stats("crcerrorrate,txretryrate,unitxframecount,txdrops", "(1,60000,'AP1',1,600,2,6,140,10),(1,60000,'AP1',2,600,4,8,0,0),"
				+ "(1,660000,'AP1',1,600,4,2,100,0),(1,60000,'AP2',1,600,1,1,0,0),(1,60000,'AP2',2,600,1,1,0,0),"
				+ "(2,60000,'AP2',1,600,99,99,0,0)");
		// The rollup transmit error is drops over drops plus unicast transmit frames: 10 / (140 +
		// 10) = 6.67%, the 100*10/150 term above.
		rollups("hm_repo_port_interface", "(owner,timestamp,apmac,crc24errorrate,crc5errorrate,tx24retryrate,tx5retryrate,"
				+ "unitx24framecount,tx24drops,unitx5framecount,tx5drops) values (1,3600000,'AP1',2,4,6,8,140,10,0,0),"
				+ "(1,7200000,'AP1',4,0,2,0,100,0,0,0),(1,3600000,'AP2',1,1,1,1,0,0,0,0),(2,3600000,'AP2',99,99,99,99,0,0,0,0)");
		for (int sample : SAMPLES) {
			Reply reply = ok(sample, DOMAIN, "Error Types by Percentage for the Top 20 AP", "error %", "2.4 GHz CRC error %",
					"5 GHz CRC error %", "2.4 GHz transmitting error %");
			assertEquals(reply.xml, 2, reply.rows().size());
			Map<Object, Object> ap1 = reply.rows().get(0);
			assertEquals("AP1", ap1.get("MAC"));
			assertEquals(16.33, ap1.get("error %"));
			// These are per-column means over AP1's two hours: 2.4 GHz CRC (2 + 4) / 2 = 3, 5 GHz
			// CRC (4 + 0) / 2 = 2, and 2.4 GHz transmitting error (6.67 + 0) / 2 = 3.33.
			assertEquals(3.0, ap1.get("2.4 GHz CRC error %"));
			assertEquals(2.0, ap1.get("5 GHz CRC error %"));
			assertEquals(3.33, ap1.get("2.4 GHz transmitting error %"));
			assertEquals(4.0, get(reply, 1, "error %"));
		}
	}

	/** "MAC" asked by name is the apmac group column, which the rows are read by. */
	@Test
	public void macMetricIsTheDevicesMac() throws Exception {
		stats("crcerrorrate", "(1,60000,'AP1',0,600,0)"); // no radio: every radio's figures are 0
		for (String axis : new String[] { "network device (interface) of Channel Utilization", "network device (port) w/ errors",
				"network device (port) w/ retries", "Error Types by Percentage for the Top 20 AP" }) {
			// The assertion message names the axis, so a failure shows which one broke.
			assertEquals(axis, "AP1", get(ok(60, DOMAIN, axis, "MAC"), 0, "MAC"));
		}
	}

	@Test
	public void bandwidthPortsSumEachPortAtEverySample() throws Exception {
		// SW1's host name is what makes the axis cell read "switch-one - eth1".
		sql("insert into hive_ap (id, owner, macaddress, hostname) values (1, 1, 'SW1', 'switch-one')");
		String columns = "(owner,timestamp,apmac,portname,collectperiod,rxbytescount,txbytescount,rxunicastpackets,rxmuticastpackets,"
				+ "rxbroadcastpackets,txunicastpackets,txmuticastpackets,txbroadcastpackets) values ";
		// eth1 has two 300 s periods with 3000 + 600 and 6000 bytes, eth2 has 30 + 30, and owner
		// 2's row is dropped.
		String rows = "(1,60000,'SW1','eth1',300,3000,600,10,2,1,20,4,2),(1,360000,'SW1','eth1',300,6000,0,10,0,0,0,0,0),"
				+ "(1,60000,'SW1','eth2',300,30,30,1,1,1,1,1,1),(2,60000,'SW1','eth1',300,99999,0,0,0,0,0,0,0)";
		sql("insert into hm_switch_port_period_stats " + columns + rows);
		// The same rows serve the raw table at sample 60 and all four rollup tables.
		rollups("hm_repo_switch_period", columns + rows);
		for (int sample : SAMPLES) {
			Reply reply = ok(sample, DOMAIN, "bandwidth ports", "bytes", "inbound BPS", "outbound BPS", "inbound PPS",
					"outbound broadcast PPS");
			assertEquals(reply.xml, 2, reply.rows().size());
			Map<Object, Object> eth1 = reply.rows().get(0);
			assertEquals("switch-one - eth1", eth1.get("bandwidth ports"));
			// @bkValue packs device and port into one string.
			assertEquals("MAC=SW1;PORT=eth1", eth1.get("@bkValue"));
			assertEquals(9600L, eth1.get("bytes"));
			assertEquals(15L, eth1.get("inbound BPS")); // 9000 bytes / 600 s
			assertEquals(1L, eth1.get("outbound BPS"));
			// Inbound PPS 23 is the unicast, multicast and broadcast sum 10 + 2 + 1 + 10, and
			// outbound broadcast is 2 + 0. Unlike BPS, these expected values are not divided by
			// the 600 s.
			assertEquals(23L, eth1.get("inbound PPS"));
			assertEquals(2L, eth1.get("outbound broadcast PPS"));
			assertEquals(60L, get(reply, 1, "bytes"));
		}
	}

	/** AP1 at 60000: corp 3 (2.4 GHz) + 4 (5 GHz), guest 2 wired; at 120000: corp 5; AP2: guest 1; owner 2's AP9: 50. */
	static void concurrentClients() throws Exception {
		onMap("AP1", "AP2");
		sql("insert into network_device_history (mac, owner, topologygroup) values ('AP9', 2, '{7}')",
				"insert into ssid_clients_count (owner,timestamp,apmac,ssid,userprofilename,radiomode,clientcount) values "
						+ "(1,60000,'AP1','corp','staff',1,3),(1,60000,'AP1','corp','staff',2,4),(1,60000,'AP1','guest','visitor',3,2),"
						+ "(1,120000,'AP1','corp','staff',1,5),(1,60000,'AP2','guest','visitor',2,1),(2,60000,'AP9','corp','staff',1,50)");
		// The rollup splits each SSID and profile count by band in columns, while the raw table
		// above splits it into rows by radiomode 1, 2 and 3.
		rollups("hm_repo_ssid_count", "(owner,timestamp,apmac,ssid,userprofilename,client24count,client5count,clientwiredcount) values "
				+ "(1,0,'AP1','corp','staff',3,4,0),(1,0,'AP1','guest','visitor',0,0,2),(1,3600000,'AP1','corp','staff',5,0,0),"
				+ "(1,0,'AP2','guest','visitor',0,1,0),(2,0,'AP9','corp','staff',50,0,0)");
	}

	@Test
	public void concurrentClientsTakeEachDevicesLargestMomentAtEverySample() throws Exception {
		concurrentClients();
		for (int sample : SAMPLES) {
			Reply reply = ok(sample, "<rows>10</rows>" + MAP, "concurrent client devices server(s) (port)",
					"maximum concurrent client devices", "maximum concurrent client devices wireless",
					"maximum concurrent client devices 2.4 GHz", "maximum concurrent client devices 5 GHz",
					"maximum concurrent client devices wired");
			assertEquals(reply.xml, 2, reply.rows().size());
			Map<Object, Object> ap1 = reply.rows().get(0);
			assertEquals("ap-one", ap1.get("concurrent client devices server(s) (port)"));
			// Each column takes its own largest moment. The total 9 = 3 + 4 + 2 is at 60000, but
			// the 2.4 GHz 5 comes from 120000; the rollup holds those moments at 0 and 3600000.
			assertEquals(9L, ap1.get("maximum concurrent client devices"));
			assertEquals(7L, ap1.get("maximum concurrent client devices wireless"));
			assertEquals(5L, ap1.get("maximum concurrent client devices 2.4 GHz"));
			assertEquals(4L, ap1.get("maximum concurrent client devices 5 GHz"));
			assertEquals(2L, ap1.get("maximum concurrent client devices wired"));
			assertEquals("AP2", get(reply, 1, "MAC"));
			assertEquals(1L, get(reply, 1, "maximum concurrent client devices"));
		}
		// Filtered to ssid corp at sample 60, 3 + 4 = 7 at 60000 beats 5 at 120000.
		Reply corp = ok(60, "<ssid>corp</ssid>" + MAP, "concurrent client devices server(s) (port)", "maximum concurrent client devices");
		assertEquals(corp.xml, 1, corp.rows().size());
		assertEquals(7L, get(corp, 0, "maximum concurrent client devices"));
	}

	@Test
	public void aggregationTakesTheLargestMomentPerDeviceProfileOrSsid() throws Exception {
		concurrentClients();
		String axis = "aggregation concurrent client devices server(s)";
		// Group-by 124 keeps each device's largest moment: AP1 9, AP2 1.
		Reply byDevice = ok(60, "<groupBy>124</groupBy>" + MAP, axis, "maximum concurrent client devices");
		assertEquals("AP1", get(byDevice, 0, axis));
		assertEquals(9L, get(byDevice, 0, "maximum concurrent client devices"));
		assertEquals(1L, get(byDevice, 1, "maximum concurrent client devices"));

		// staff's largest moment is 3 + 4 = 7 at timestamp 0 rather than 5 at 3600000. visitor
		// adds AP1's 2 wired and AP2's 1 at 0 to make 3.
		Reply byProfile = ok(86400, "<groupBy>126</groupBy>" + MAP, axis, "maximum concurrent client devices",
				"maximum concurrent client devices wired");
		assertEquals("staff", get(byProfile, 0, axis));
		assertEquals(7L, get(byProfile, 0, "maximum concurrent client devices"));
		// staff's wired count is 0, yet its row stays because two metrics are asked; compare the
		// single-metric case below.
		assertEquals(0L, get(byProfile, 0, "maximum concurrent client devices wired"));
		assertEquals("visitor", get(byProfile, 1, axis));
		assertEquals(3L, get(byProfile, 1, "maximum concurrent client devices"));

		// corp is only AP1's 7, while guest adds 2 + 1 = 3 across devices.
		Reply bySsid = ok(3600, "<groupBy>127</groupBy>" + MAP, axis, "maximum concurrent client devices");
		assertEquals("corp", get(bySsid, 0, axis));
		assertEquals(7L, get(bySsid, 0, "maximum concurrent client devices"));
		assertEquals(3L, get(bySsid, 1, "maximum concurrent client devices"));

		// with a single metric, groups whose value is 0 are left out
		Reply wired = ok(60, "<groupBy>126</groupBy>" + MAP, axis, "maximum concurrent client devices wired");
		assertEquals(wired.xml, 1, wired.rows().size());
		assertEquals("visitor", get(wired, 0, axis));
		assertEquals(2L, get(wired, 0, "maximum concurrent client devices wired"));
	}

	@Test
	public void alarmsAreCountedPerSeverity() throws Exception {
		onMap("AP1", "AP2");
		// Severity 2 has AP1, AP2 and AP3 of owner 1, so 3; severity 4 has only AP1; owner 2's row
		// is dropped.
		sql("insert into view_hm_repo_alarm (owner, apmac, alarmseverity) values (1,'AP1',2),(1,'AP2',2),(1,'AP3',2),(1,'AP1',4),(2,'AP1',2)");
		Reply all = ok(3600, DOMAIN, "network device(s) (port) alarm level", "alarms");
		assertEquals(all.xml, 2, all.rows().size());
		// The axis cell is the severity as an Integer, which also appears under "alarmSeverity".
		assertEquals(2, get(all, 0, "network device(s) (port) alarm level"));
		assertEquals(3L, get(all, 0, "alarms"));
		assertEquals(4, get(all, 1, "alarmSeverity"));
		assertEquals(1L, get(all, 1, "alarms"));
		// AP3 has no history row on map 7, so MAP leaves severity 2 at 2.
		Reply onMap = ok(60, MAP, "network device(s) (port) alarm level", "alarms");
		assertEquals(2L, get(onMap, 0, "alarms"));
		assertEquals(1L, get(onMap, 1, "alarms"));
	}

	@Test
	public void devicesAreCountedPerSoftwareVersion() throws Exception {
		// The axis name is picked from Service.getAXISES() keys by its " version" ending. If
		// several keys match, the last one iterated wins; if none does, axis stays null.
		String axis = null;
		for (Object key : Service.getAXISES().keySet()) {
			if (key.toString().endsWith(" version")) {
				axis = key.toString();
			}
		}
		onMap("AP1", "AP2");
		// The update gives AP1, inserted by onMap, version 6.5. AP9 belongs to owner 2, and AP3
		// has no history row.
		sql("update hive_ap set softwareversion = '6.5'", "insert into hive_ap (id, owner, macaddress, softwareversion) values "
				+ "(2, 1, 'AP2', '6.5'), (3, 1, 'AP3', '10.0'), (4, 2, 'AP9', '6.5')");
		Reply all = ok(86400, DOMAIN, axis, "total network devices");
		assertEquals(all.xml, 2, all.rows().size());
		assertEquals("6.5", get(all, 0, axis));
		assertEquals(2L, get(all, 0, "total network devices"));
		assertEquals("10.0", get(all, 1, "softver"));
		assertEquals(1L, get(all, 1, "total network devices"));
		// On map 7 only AP1 and AP2 remain, both on 6.5, so one row of 2.
		Reply onMap = ok(3600, MAP, axis, "total network devices");
		assertEquals(onMap.xml, 1, onMap.rows().size());
		assertEquals(2L, get(onMap, 0, "total network devices"));
	}

	@Test
	public void devicesAreCountedPerComplianceStatus() throws Exception {
		sql("insert into ah_report_compliance (owner, apmac, status) values (1,'AP1',1),(1,'AP2',1),(1,'AP3',2),(2,'AP9',1)");
		Reply reply = ok(3600, DOMAIN, "configuration compliance", "total network devices");
		assertEquals(reply.xml, 2, reply.rows().size());
		// Status 1 is labelled "Weak" and status 2 "Acceptable" in the axis cell, while the raw
		// code stays under "status".
		assertEquals("Weak", get(reply, 0, "configuration compliance"));
		assertEquals(2L, get(reply, 0, "total network devices"));
		assertEquals("Acceptable", get(reply, 1, "configuration compliance"));
		assertEquals(1L, get(reply, 1, "total network devices"));
		// At sample -1, ascending order by count puts status 2, with one device, first.
		Reply ascending = ok(-1, DOMAIN + "<orderby><name>total network devices</name><sortorder> asc </sortorder></orderby>",
				"configuration compliance", "total network devices");
		assertEquals(2, get(ascending, 0, "status"));
	}

	@Test
	public void mistakesAreAnsweredWithTheirCodeAndTheAlias() throws Exception {
		String[] axes = { "bandwidth provider for device", "bandwidth provider(interface)",
				"network device (interface) of Channel Utilization", "network device (interface) of AirTime utilization",
				"network device (port) w/ errors", "network device (port) w/ retries", "most error for interface",
				"Error Types by Percentage for the Top 20 AP", "bandwidth ports", "concurrent client devices server(s) (port)",
				"aggregation concurrent client devices server(s)", "network device(s) (port) alarm level", "configuration compliance" };
		for (String axis : axes) {
			// Every axis gets the same valid inputs apart from the metric, and each must answer
			// code 1 with the unknown alias as the message.
			Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>3600</sample>"
					+ "<groupBy>124</groupBy>" + MAP + metrics("no such metric") + "<axis>" + axis + "</axis>");
			assertEquals(axis, 1, reply.code);
			assertEquals(axis, "no such metric", reply.message);
		}
		// a sample with no table of its own
		Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>300</sample>" + DOMAIN
				+ metrics("bytes") + "<axis>bandwidth ports</axis>");
		// Code 3 carries the metric that could not be answered at sample 300.
		assertEquals(3, reply.code);
		assertEquals("bytes", reply.message);
	}
}
