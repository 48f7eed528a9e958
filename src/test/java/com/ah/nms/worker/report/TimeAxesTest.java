/*
 * Checks the time-series axes against per-timestamp values that each test derives from rows it
 * inserts itself. ask builds one request for a two-hour window of domain 1 from a sample size,
 * extra XML, metric aliases and an axis. has asserts code 0 and then looks up alias values in the
 * row of one timestamp. The two broad time tests seed the hour rollup tables (sample 3600) and the
 * raw tables (sample 60) with matching data, so assertTimeFamilies checks both against the same
 * numbers. The other tests cover the filtered axes, the client, switch and interface series, and
 * the refusals with codes 1 and 3.
 */
package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

/** The time-series axes through Service.work: rows per timestamp computed from the test's own rows. */
public class TimeAxesTest extends ReportTestBase {

	/**
	 * Limits rows to the request's domain, which is why the owner 2 rows seeded in several tests
	 * never appear in a sum.
	 */
	static final String DOMAIN = "<condition>com.ah.nms.worker.report.refactor.condition.DomainCondition</condition>";
	/**
	 * Adds topology 7 with the device-history and topology conditions. Only
	 * switchPortOverTimeScopedToAMap uses it: there S1's topologygroup {7} matches and S2's {8}
	 * does not.
	 */
	static final String SCOPE = "<topology>7</topology><condition>com.ah.nms.worker.report.refactor.condition.DeviceHistoryTimeStampCondition</condition>"
			+ "<condition>com.ah.nms.worker.report.refactor.condition.TopologyCondition</condition>";

	/** Asks the axis for the two hours from 3600000 to 10800000 of domain 1. */
	static Reply ask(int sample, String axis, String extra, String... aliases) throws Exception {
		// startTime 0 and endTime 10800000 take in the buckets at 3600000 and 7200000. sample goes
		// into the XML unchanged; callers pass 3600 for the hour tables and 60 for the raw ones.
		return ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>" + sample + "</sample>" + DOMAIN
				+ extra + metrics(aliases) + "<axis>" + axis + "</axis>");
	}

	/** Asserts code 0 and, in the row of the timestamp, each alias/value pair. */
	static void has(Reply reply, long timestamp, Object... aliasValues) {
		assertEquals(reply.xml, 0, reply.code);
		Map<Object, Object> row = row(reply, "timestamp", timestamp);
		// aliasValues alternates an alias and its expected value, so an odd count fails with an
		// index error on i + 1.
		for (int i = 0; i < aliasValues.length; i += 2) {
			// Comparison is by equals on boxed values, so the expected type matters. 6000 is an
			// Integer, 6000L a Long and 10.0 a Double, and each must match the type the reply
			// carries for that alias.
			assertEquals(aliasValues[i] + " in " + reply.xml, aliasValues[i + 1], row.get(aliasValues[i]));
		}
	}

	/**
	 * assertTimeFamilies checks every alias here in at least one of the two hours.
	 */
	static final String[] TIME_METRICS = { "bytes", "inbound 2.4 GHz BPS", "dropped % @ 2.4 GHz to receive",
			"dropped % @ 2.4 GHz to transmit", "dropped % by 2.4 GHz to transmit", "2.4 GHz transmitting AirTime %",
			"5 GHz receiving AirTime %", "total distinct client devices", "client bytes", "maximum concurrent client devices",
			"maximum concurrent client devices 2.4 GHz", "all noncompliant clients %", "all compliant clients %",
			"all noncompliant providers %", "up %", "average CPU %", "maximum memory %", "HiveManager(s) OnPremise CPU %",
			"top applications BPS" };

	/** Every family "time" merges, each seeded so that the rollup and the minute sub-queries give the same answer. */
	static void assertTimeFamilies(Reply reply) {
		// There must be exactly two rows, one per seeded hour; rows of owner 2 add neither a row
		// nor a value.
		assertEquals(reply.xml, 2, reply.rows().size());
		// At 3600000, bytes 6000 is 1000 + 2000 for each of A1 and A2. The dropped percentages all
		// divide by 100 frames: 90 received plus 10 dropped give 10.0, and 80 sent plus 5 and 15
		// dropped give 5.0 and 15.0. Transmitting AirTime 15.0 averages A1's 20 and A2's 10.
		// Client bytes 1000 is C1's 100 + 200 plus C2's 300 + 400. Concurrent devices 6 is 1 + 2 +
		// 3, of which 1 is on 2.4 GHz. Top applications 50 is 1000 bytes over 10 + 10 seconds.
		has(reply, 3600000L, "bytes", 6000, "dropped % @ 2.4 GHz to receive", 10.0, "dropped % @ 2.4 GHz to transmit", 5.0,
				"dropped % by 2.4 GHz to transmit", 15.0, "2.4 GHz transmitting AirTime %", 15.0,
				"total distinct client devices", 2L, "client bytes", 1000, "maximum concurrent client devices", 6,
				"maximum concurrent client devices 2.4 GHz", 1, "all noncompliant clients %", 25.0, "all compliant clients %", 62.5,
				"all noncompliant providers %", 50.0, "up %", 50.0, "average CPU %", 15.0, "maximum memory %", 60.0,
				"HiveManager(s) OnPremise CPU %", 12.5, "top applications BPS", 50L);
		// At 7200000, bytes 1200 is A1's only receive count. 5 GHz receiving AirTime 25.0 is A2's
		// 50 averaged with A1's 0. Client bytes 30 is C1's 10 + 20, concurrent devices 15 is 4 + 5
		// + 6, and top applications 3 is 60 bytes over 20 seconds.
		has(reply, 7200000L, "bytes", 1200, "inbound 2.4 GHz BPS", 2, "5 GHz receiving AirTime %", 25.0,
				"total distinct client devices", 1L, "client bytes", 30, "maximum concurrent client devices", 15,
				"HiveManager(s) OnPremise CPU %", 20.0, "top applications BPS", 3L);
	}

	/**
	 * Seeds the rows both time tests share: suffix "_hour" picks the rollup tables and "" the raw
	 * ones, and hmTable names the HiveManager CPU table because its two names differ. In the
	 * device stats, average CPU 15.0 is the mean of 10 and 20, and maximum memory 60.0 is the
	 * larger of 40 and 60. HiveManager CPU takes 12.5 and 20 as stored.
	 */
	static void seedCpuHmAndApplications(String suffix, String hmTable) throws Exception {
		sql("insert into hm_device_stats" + suffix + " values (1,3600000,'A1',10,20,30,40),(1,3600000,'A2',20,50,40,60)",
				"insert into " + hmTable + " values (1,3600000,12.5,40),(1,7200000,20,50)",
				"insert into hm_repo_app_data" + suffix + " (owner,timestamp,apmac,clientmac,application,bytes,seconds,rx24bytecount,"
						+ "tx24bytecount,rx5bytecount,tx5bytecount,rxwiredbytecount,txwiredbytecount) values "
						+ "(1,3600000,'A1','C1',5,300,10,100,200,0,0,0,0),(1,3600000,'A2','C2',6,700,10,0,0,300,400,0,0),"
						+ "(1,7200000,'A1','C1',5,60,20,10,20,30,0,0,0)");
	}

	@Test
	public void timeMergesEveryFamilyFromTheHourTables() throws Exception {
		// Airtime is stored per period here: 12000, 6000 and 30000 over 600 give 20, 10 and 50. In
		// the SLA rows, A1 and A2 have 8 clients, 2 red and 1 yellow. That makes noncompliant
		// clients 25.0 and compliant clients (8 - 2 - 1) / 8 = 62.5. One red AP of two gives 50.0
		// noncompliant providers, and one up AP of two gives 50.0 up. The owner 2 row of nines
		// must stay out of every sum.
		sql("insert into hm_repo_network_interface_hour (owner,timestamp,apmac,collectperiod,rx24bytecount,tx24bytecount,rx5bytecount,"
				+ "tx5bytecount,rxwiredbytecount,txwiredbytecount,rx24framecount,tx24framecount,rx24dropframecountbysw,"
				+ "tx24dropframecountbysw,tx24dropframecountbyhw,tx24airtime,rx5airtime) values "
				+ "(1,3600000,'A1',600,1000,2000,0,0,0,0,90,80,10,5,15,12000,0),(1,3600000,'A2',600,1000,2000,0,0,0,0,90,80,10,5,15,6000,0),"
				+ "(1,7200000,'A1',600,1200,0,0,0,0,0,0,0,0,0,0,0,0),(1,7200000,'A2',600,0,0,0,0,0,0,0,0,0,0,0,0,30000),"
				+ "(2,3600000,'A9',600,9,9,9,9,9,9,9,9,9,9,9,9,9)",
				"insert into hm_repo_client_data_hour (owner,timestamp,apmac,clientmac,radiotype,collectperiod,rx24framebytecount,"
						+ "tx24framebytecount,rx5framebytecount,tx5framebytecount,rxwiredframebytecount,txwiredframebytecount) values "
						+ "(1,3600000,'A1','C1',1,600,100,200,0,0,0,0),(1,3600000,'A1','C2',2,600,0,0,300,400,0,0),"
						+ "(1,7200000,'A1','C1',1,600,10,20,0,0,0,0)",
				"insert into hm_repo_client_count_hour values (1,3600000,1,2,3,6),(1,7200000,4,5,6,15)",
				"insert into hm_repo_newsla_stats_hour (owner,timestamp,apmac,aptotal_red,aptotal_yellow,clienttotal_red,"
						+ "clienttotal_yellow,clientcount,apcount,upcount,downcount) values "
						+ "(1,3600000,'A1',1,0,2,1,4,1,1,0),(1,3600000,'A2',0,1,0,0,4,1,0,1)");
		seedCpuHmAndApplications("_hour", "hm_repo_hmcpumem_hour");
		assertTimeFamilies(ask(3600, "time", "", TIME_METRICS));
	}

	@Test
	public void timeMergesEveryFamilyFromTheMinuteSubqueries() throws Exception {
		// The raw tables hold the same facts in other shapes. Frame counts are split into unicast
		// and broadcast (85 + 5 and 75 + 5), and airtime is stored as percents (20 and 10). SLA
		// client counts are percents of clientcount, so A1's 50 and 25 of 4 are 2 red and 1
		// yellow. The max_clients_count row with globalflg true at 7200000 must be skipped, or the
		// 15 would not hold.
		sql("insert into hm_interface_stats (owner,timestamp,apmac,radiotype,collectperiod,rxbytecount,txbytecount,unirxframecount,"
				+ "bcastrxframecount,unitxframecount,bcasttxframecount,rxdropframebysw,txdropframebysw,txdropframebyhw,rxairtime,txairtime) values "
				+ "(1,3600000,'A1',1,600,1000,2000,85,5,75,5,10,5,15,0,20),(1,3600000,'A2',1,600,1000,2000,85,5,75,5,10,5,15,0,10),"
				+ "(1,7200000,'A1',1,600,1200,0,0,0,0,0,0,0,0,0,0),(1,7200000,'A2',2,600,0,0,0,0,0,0,0,0,0,50,0),"
				+ "(2,3600000,'A9',1,600,9,9,9,9,9,9,9,9,9,9,9)",
				"insert into hm_client_stats (owner,timestamp,apmac,clientmac,radiotype,collectperiod,rxframebytecount,txframebytecount) values "
						+ "(1,3600000,'A1','C1',1,600,100,200),(1,3600000,'A1','C2',2,600,300,400),(1,7200000,'A1','C1',1,600,10,20)",
				"insert into max_clients_count (owner,timestamp,client24count,client5count,clientwiredcount,globalflg) values "
						+ "(1,3600000,1,2,3,false),(1,7200000,4,5,6,false),(1,7200000,9,9,9,true)",
				"insert into ah_new_sla_stats (owner,timestamp,apmac,aptotal_red,aptotal_yellow,clienttotal_red,clienttotal_yellow,"
						+ "clientcount,apstatus) values (1,3600000,'A1',1,0,50,25,4,0),(1,3600000,'A2',0,1,0,0,4,1)");
		seedCpuHmAndApplications("", "hm_cpu_memory_usage");
		assertTimeFamilies(ask(60, "time", "", TIME_METRICS));
	}

	@Test
	public void timeFiltersOnlyClientRowsAndDropsWhatNoSeriesDefines() throws Exception {
		// Each AP's interface row sums to 21 bytes. bytes 42 counts both A1 and A2 although the
		// request names mac A1, because the ssid, user profile and mac filters reach only the
		// client rows.
		sql("insert into hm_repo_network_interface_hour (owner,timestamp,apmac,collectperiod,rx24bytecount,tx24bytecount,rx5bytecount,"
				+ "tx5bytecount,rxwiredbytecount,txwiredbytecount) values (1,3600000,'A1',600,1,2,3,4,5,6),(1,3600000,'A2',600,1,2,3,4,5,6)",
				"insert into hm_repo_client_data_hour (owner,timestamp,apmac,clientmac,ssid,userprofilename,rx24framebytecount,"
						+ "tx24framebytecount,rx5framebytecount,tx5framebytecount,rxwiredframebytecount,txwiredframebytecount) values "
						+ "(1,3600000,'A1','C1','s1','p1',100,0,0,0,0,0),(1,3600000,'A1','C2','s2','p1',20,0,0,0,0,0),"
						+ "(1,3600000,'A1','C3','s2','p2',3,0,0,0,0,0),(1,3600000,'A2','C4','s2','p1',4000,0,0,0,0,0)");
		// no application rows: the top-application series gets "1=2" and adds nothing
		Reply reply = ask(3600, "time", "<ssid>s2</ssid><userProfile>p1</userProfile><mac>A1</mac>", "bytes", "client bytes",
				"top applications BPS", "no such metric");
		// Client bytes 20 is C2 alone, the one client row with ssid s2, profile p1 and AP A1. C1
		// fails the ssid, C3 the profile and C4 the AP.
		has(reply, 3600000L, "bytes", 42, "client bytes", 20);
		assertEquals(reply.xml, 1, reply.rows().size());
		// An alias with no data and an unknown alias both leave no key in the row. The time axis
		// still answers code 0 rather than refusing the unknown one.
		assertFalse(reply.xml, reply.rows().get(0).containsKey("top applications BPS"));
	}

	@Test
	public void applicationBytesOverTime() throws Exception {
		// The owner 2 row of 999 must not be counted.
		sql("insert into hm_repo_app_data_hour (owner,timestamp,application,bytes) values "
				+ "(1,3600000,5,300),(1,3600000,6,700),(1,7200000,5,60),(2,3600000,5,999)");
		Reply all = ask(3600, "time for application", "", "bytes");
		// The axis name is itself a column holding the bucket's timestamp; 1000 is applications 5
		// and 6 together.
		has(all, 3600000L, "bytes", 1000L, "time for application", 3600000L);
		Reply five = ask(3600, "time for application", "<application>5</application>", "bytes");
		// With application 5 only its own bytes remain: 300 in the first hour and 60 in the
		// second.
		has(five, 3600000L, "bytes", 300L);
		has(five, 7200000L, "bytes", 60L);
	}

	@Test
	public void clientDeviceSignalStrengthIsAveraged() throws Exception {
		// C1 on two APs in one hour, under two user names
		sql("insert into hm_repo_client_data_hour (owner,timestamp,apmac,clientmac,username,rssi) values "
				+ "(1,3600000,'A1','C1','u1',-50),(1,3600000,'A2','C1','u2',-60)");
		String rssi = "Received Signal Strength Indication";
		// -55 averages C1's -50 and -60 across its two APs and user names, and it comes back as an
		// Integer.
		has(ask(3600, "time for client device", "<clientDeviceMAC>C1</clientDeviceMAC>", rssi), 3600000L, rssi, -55);
		// Giving the metric a value of its own in a metrics entry, instead of going through
		// metrics(...), turns the cell into a map whose "original" holds the same average as a
		// Double.
		Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>3600</sample>" + DOMAIN
				+ "<clientDeviceMAC>C1</clientDeviceMAC><metrics><entry><key>" + rssi + "</key><value>117</value></entry></metrics>"
				+ "<axis>time for client device</axis>");
		assertEquals(reply.xml, -55.0, ((Map<?, ?>) row(reply, "timestamp", 3600000L).get(rssi)).get("original"));
	}

	@Test
	public void userRatesAndCountsOverTime() throws Exception {
		// Only u1's rows count; the u2 row of 999s would raise both the rates and the client
		// count.
		sql("insert into hm_repo_app_data (owner,timestamp,apmac,clientmac,application,ssid,username,seconds,rx24bytecount,"
				+ "tx24bytecount,rx5bytecount,tx5bytecount,rxwiredbytecount,txwiredbytecount) values "
				+ "(1,3600000,'A1','C1',5,'s1','u1',10,100,200,0,0,0,0),(1,3600000,'A2','C2',6,'s2','u1',10,0,0,300,400,0,0),"
				+ "(1,3600000,'A1','C3',5,'s1','u2',10,999,999,0,0,0,0),(1,7200000,'A1','C1',5,'s1','u1',20,0,0,0,0,40,60)");
		Reply reply = ask(60, "time for user", "<user>u1</user>", "inbound 2.4 GHz BPS", "outbound 2.4 GHz BPS",
				"inbound 5 GHz BPS", "outbound 5 GHz BPS", "inbound wired GHz BPS", "outbound wired GHz BPS",
				"total distinct client devices", "network devices", "SSIDs", "applications");
		// Each rate divides a byte count by u1's 10 + 10 seconds in that hour, so 100, 200, 300
		// and 400 give 5, 10, 15 and 20. The counts are C1 and C2, A1 and A2, s1 and s2, and
		// applications 5 and 6.
		has(reply, 3600000L, "inbound 2.4 GHz BPS", 5L, "outbound 2.4 GHz BPS", 10L, "inbound 5 GHz BPS", 15L,
				"outbound 5 GHz BPS", 20L, "total distinct client devices", 2L, "network devices", 2L, "SSIDs", 2L,
				"applications", 2L, "time for user", 3600000L);
		// At 7200000 the wired 40 and 60 over 20 seconds give 2 and 3.
		has(reply, 7200000L, "inbound wired GHz BPS", 2L, "outbound wired GHz BPS", 3L, "total distinct client devices", 1L);
	}

	@Test
	public void clientDeviceSignalRatesAndAirtimeOverTime() throws Exception {
		// two raw rows of C1 fall in one 10-minute bucket (collectperiod 600); airtime is a percent of the period
		sql("insert into hm_client_stats (owner,timestamp,apmac,clientmac,radiotype,collectperiod,rxframebytecount,txframebytecount,"
				+ "averagesnr,rssi,rxairtime,txairtime) values (1,3600000,'A1','C1',1,600,6000,12000,20,-50,50,25),"
				+ "(1,3660000,'A1','C1',1,600,600,1200,30,-60,10,5),(1,3600000,'A1','C2',1,600,9,9,9,-9,9,9),"
				+ "(1,7200000,'A1','C1',2,600,1200,600,24,-40,0,10)");
		Reply reply = ask(60, "time for client device", "<clientDeviceMAC>C1</clientDeviceMAC>",
				"Received Signal Strength Indication", "Signal-to-Noise Ratio", "average transmitting BPS",
				"average receiving BPS", "transmitting AirTime %", "receiving AirTime %");
		// Signal values are averaged over the two rows: -50 and -60 give -55, and 20 and 30 give
		// 25.0. Transmitting 12000 + 1200 and receiving 6000 + 600 bytes over the 600-second
		// period give 22 and 11. The airtime percents add: 25 + 5 to 30.0 and 50 + 10 to 60.0. The
		// clientDeviceMAC filter leaves out C2's row.
		has(reply, 3600000L, "Received Signal Strength Indication", -55, "Signal-to-Noise Ratio", 25.0,
				"average transmitting BPS", 22, "average receiving BPS", 11, "transmitting AirTime %", 30.0,
				"receiving AirTime %", 60.0, "time for client device", 3600000L);
		// At 7200000 the 5 GHz row gives 600 / 600 = 1 transmitting and 1200 / 600 = 2 receiving.
		has(reply, 7200000L, "average transmitting BPS", 1, "average receiving BPS", 2, "transmitting AirTime %", 10.0,
				"receiving AirTime %", 0.0);
	}

	@Test
	public void aClientDeviceWithoutSignalReadingsHasSignalStrength0() throws Exception {
		sql("insert into hm_client_stats (owner,timestamp,apmac,clientmac,radiotype,collectperiod,rxframebytecount,txframebytecount) values "
				+ "(1,3600000,'A1','C1',1,600,6000,12000)");
		// With no rssi column set, the average comes back as the Integer 0 rather than a missing
		// key.
		has(ask(60, "time for client device", "<clientDeviceMAC>C1</clientDeviceMAC>", "Received Signal Strength Indication"), 3600000L,
				"Received Signal Strength Indication", 0);
	}

	@Test
	public void interfaceAndPortRatesOverTime() throws Exception {
		// interface and port metrics in one request: each minute sub-query must carry its own table's name
		sql("insert into hm_interface_stats (owner,timestamp,apmac,radiotype,collectperiod,interferenceutilization,txairtime,"
				+ "crcerrorrate,txretryrate,unitxframecount,txdrops) values (1,3600000,'A1',1,600,30,25,1,0,90,10),"
				+ "(1,3600000,'A2',1,600,50,20,3,0,0,0),(1,7200000,'A1',2,600,13,0,0,6,1,1)");
		Reply reply = ask(60, "interface over time", "", "2.4 GHz interference %", "5 GHz interference %",
				"2.4 GHz transmitting AirTime %", "2.4 GHz CRC error %", "2.4 GHz transmitting error %", "5 GHz transmitting retry %");
		// 2.4 GHz interference 40.0, transmitting AirTime 22.5 and CRC error 2.0 each average A1
		// and A2 (30 and 50, 25 and 20, 1 and 3). 5 GHz interference is 0.0 because no radiotype 2
		// row exists in that hour.
		has(reply, 3600000L, "2.4 GHz interference %", 40.0, "5 GHz interference %", 0.0, "2.4 GHz transmitting AirTime %", 22.5,
				"2.4 GHz CRC error %", 2.0, "2.4 GHz transmitting error %", 5.0, "interface over time", 3600000L);
		// The only row at 7200000 is A1's radiotype 2, so 5 GHz takes its 13 and retry 6 while 2.4
		// GHz falls to 0.0.
		has(reply, 7200000L, "2.4 GHz interference %", 0.0, "5 GHz interference %", 13.0, "5 GHz transmitting retry %", 6.0);
	}

	@Test
	public void switchPortRatesOverTime() throws Exception {
		// Only S1's eth1 rows match the clientDeviceMAC and port filters; the 99s of eth2 and S2
		// must stay out.
		sql("insert into hm_switch_port_period_stats (owner,timestamp,apmac,portname,collectperiod,rxbytescount,txbytescount) values "
				+ "(1,3600000,'S1','eth1',600,6000,12000),(1,3600000,'S1','eth1',600,600,1200),(1,3600000,'S1','eth2',600,99,99),"
				+ "(1,3600000,'S2','eth1',600,99,99),(1,7200000,'S1','eth1',600,1200,0)");
		Reply reply = ask(60, "switch port over time", "<clientDeviceMAC>S1</clientDeviceMAC><port>eth1</port>",
				"inbound BPS", "outbound BPS", "total BPS");
		// Inbound 6000 + 600 and outbound 12000 + 1200 over the 600-second period give 11 and 22,
		// and the total is 33.
		has(reply, 3600000L, "inbound BPS", 11L, "outbound BPS", 22L, "total BPS", 33L, "switch port over time", 3600000L);
		// At 7200000 only 1200 inbound over 600 remains, so the total equals inbound at 2.
		has(reply, 7200000L, "inbound BPS", 2L, "total BPS", 2L);
	}

	@Test
	public void switchPortOverTimeScopedToAMap() throws Exception {
		// a device condition joins network_device_history, whose mac must not clash with the switch filter
		sql("insert into network_device_history (mac,owner,topologygroup) values ('S1',1,'{7}'),('S2',1,'{8}')",
				"insert into hm_repo_switch_period_hour (owner,timestamp,apmac,portname,collectperiod,rxbytescount,txbytescount) values "
						+ "(1,3600000,'S1','eth1',3600,36000,72000),(1,3600000,'S1','eth1',3600,3600,7200),(1,3600000,'S2','eth1',3600,1,1)");
		Reply reply = ask(3600, "switch port over time", SCOPE + "<clientDeviceMAC>S1</clientDeviceMAC><port>eth1</port>",
				"inbound BPS", "total BPS");
		// The hour rows use a 3600-second period: 39600 in and 79200 out over 3600 give the same
		// 11 and 33 as the minute test.
		has(reply, 3600000L, "inbound BPS", 11L, "total BPS", 33L);
	}

	@Test
	public void clientDeviceUsageOverTime() throws Exception {
		sql("insert into hm_repo_client_data_hour (owner,timestamp,clientmac,rx24framebytecount,tx24framebytecount,rx5framebytecount,"
				+ "tx5framebytecount,rxwiredframebytecount,txwiredframebytecount) values (1,3600000,'C1',100,200,0,0,0,0),"
				+ "(1,3600000,'C2',0,0,300,400,0,0),(1,7200000,'C1',10,20,0,0,0,0),(2,7200000,'C9',9,9,9,9,9,9)");
		Reply reply = ask(3600, "usage by client device time", "", "bytes", "total distinct client devices");
		// 1000 is C1's 100 + 200 plus C2's 300 + 400, and 30 at 7200000 is C1's 10 + 20; owner 2's
		// C9 is left out.
		has(reply, 3600000L, "bytes", 1000L, "total distinct client devices", 2L, "usage by client device time", 3600000L);
		has(reply, 7200000L, "bytes", 30L, "total distinct client devices", 1L);
	}

	@Test
	public void unknownAliasAndUnsupportedSampleAreRefused() throws Exception {
		Reply unknown = ask(3600, "time for client device", "", "average receiving BPS", "no such metric");
		// Unlike the time axis, this axis refuses an unknown alias with code 1 and names it in the
		// message.
		assertEquals(unknown.xml, 1, unknown.code);
		assertEquals("no such metric", unknown.message);
		// A sample of 120 is refused with code 3, and the message names the alias that was asked.
		Reply sample = ask(120, "interface over time", "", "2.4 GHz CRC error %");
		assertEquals(sample.xml, 3, sample.code);
		assertEquals("2.4 GHz CRC error %", sample.message);
	}
}
