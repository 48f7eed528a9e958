/*
 * Tests how request conditions, group-by codes and breakdown codes shape MetricsTop replies over
 * one seeded set of three owner-1 devices with client traffic. report() builds the request XML and
 * wraps each short condition name as a condition class. filtered(), groupedBy() and brokenDown()
 * call it for a fixed axis and check for code 0, while column(), split() and part() pull values
 * out of the reply rows. devices() gives AP1 an extra ended history row with other policy, tags
 * and maps, so the filter tests show that only the current row (endtimestamp null) decides a
 * match.
 */
package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Filter conditions, group-by codes and breakdown codes of MetricsTop axes, on the carriers
 * "bandwidth consuming device" (no result id, grouped by apmac), "bandwidth provider for device"
 * (result id apmac), "bandwidth provider" (group-by) and "top 20 client by application usage".
 */
public class FilterBreakdownTest extends ReportTestBase {

	/**
	 * Axis of most tests; its rows are keyed by apmac.
	 */
	static final String DEVICE = "bandwidth consuming device";

	/** Three devices of owner 1 with their current history rows, and an old history row of AP1. */
	static void devices() throws Exception {
		// AP1's second row has an endtimestamp and carries policy 20, tags t1b, t2b, t3c and map
		// 102. The filters below must never match AP1 through it.
		sql("insert into network_device_history (mac, owner, endtimestamp, networkpolicy, tags, topologygroup) values "
				+ "('AP1', 1, null, 10, '{t1a,t2a,t3a}', '{100,101}'), ('AP2', 1, null, 20, '{t1b,t2b,t3b}', '{100,102,301}'), "
				+ "('AP3', 1, null, 10, '{t1a,t2b,t3c}', '{100,102,302}'), ('AP1', 1, now(), 20, '{t1b,t2b,t3c}', '{100,102}')",
				"insert into hive_ap (id, owner, macaddress, hostname, hiveapmodel, devicetype, hiveaptype) values "
				+ "(1, 1, 'AP1', 'ap-one', 5, 0, 1), (2, 1, 'AP2', 'br-two', 11, 1, 2), (3, 1, 'AP3', 'ap-three', 6, 0, 1)",
				"insert into map_node (id, parent_map_id, owner, mapname, apid) values (100, null, 1, 'World', null), "
				+ "(101, 100, 1, 'Building A', null), (102, 100, 1, 'Building B', null), (301, 102, 1, 'Floor 1', null), "
				+ "(302, 102, 1, 'Floor 2', null), (401, 301, 1, 'AP2', 'AP2')",
				"insert into cwp (id, cwpname) values (10, 'policyA'), (20, 'policyB')");
	}

	/** Client bytes per AP: AP1 150 (C1 100, C2 50), AP2 30, AP3 7; owner 2 has 999 on AP1. */
	static void clients() throws Exception {
		devices();
		// By band, C1 has 60 + 40 on 2.4 GHz, C2 50 inbound on 5 GHz, C3 30 on 2.4 GHz and C4 7
		// wired. staff and S1 make 100 + 30 = 130, guest and S2 50 + 7 = 57.
		sql("insert into hm_repo_client_data_hour (owner, timestamp, apmac, clientmac, osname, userprofilename, ssid, application, "
				+ "rx24framebytecount, tx24framebytecount, rx5framebytecount, tx5framebytecount, rxwiredframebytecount, txwiredframebytecount) values "
				+ "(1, 3600000, 'AP1', 'C1', 'Linux', 'staff', 'S1', 5, 60, 40, 0, 0, 0, 0), (1, 3600000, 'AP1', 'C2', 'Win', 'guest', 'S2', 6, 0, 0, 50, 0, 0, 0), "
				+ "(1, 3600000, 'AP2', 'C3', 'Linux', 'staff', 'S1', 5, 30, 0, 0, 0, 0, 0), (1, 3600000, 'AP3', 'C4', 'Win', 'guest', 'S2', 6, 0, 0, 0, 0, 7, 0), "
				+ "(2, 3600000, 'AP1', 'C9', 'Win', 'guest', 'S2', 6, 999, 0, 0, 0, 0, 0)",
				"insert into application (id, appcode, appname) values (1, 5, 'web'), (2, 6, 'mail')");
	}

	static Reply report(String axis, String metrics, String fields, String... conditions) throws Exception {
		// The 3 h window at sample 3600 covers the hour-table rows seeded at 3600000.
		StringBuilder xml = new StringBuilder("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>3600</sample>");
		xml.append(fields).append(metrics).append("<axis>").append(axis).append("</axis>");
		for (String condition : conditions) {
			// Each condition is a short name, so "Domain" becomes
			// ...refactor.condition.DomainCondition.
			xml.append("<condition>com.ah.nms.worker.report.refactor.condition.").append(condition).append("Condition</condition>");
		}
		return ask(xml.toString());
	}

	/** bytes of "bandwidth consuming device" under the conditions, as apmac -> bytes. */
	static Map<Object, Object> filtered(String fields, String... conditions) throws Exception {
		Reply reply = report(DEVICE, metrics("bytes"), fields, conditions);
		assertEquals(reply.xml, 0, reply.code);
		// Keyed by apmac, so a device missing from the map was filtered out.
		return column(reply, "apmac", "bytes");
	}

	static Map<Object, Object> column(Reply reply, String key, String value) {
		Map<Object, Object> values = new HashMap<>();
		for (Map<Object, Object> row : reply.rows()) {
			// A later row with the same key replaces an earlier one, and a row without the key
			// column is stored under null, which the group-by 125 test relies on.
			values.put(row.get(key), row.get(value));
		}
		return values;
	}

	static String breakdown(String alias, int code) {
		// A single metric entry whose value is the breakdown code, used in place of metrics() when
		// a split is wanted.
		return "<metrics><entry><key>" + alias + "</key><value>" + code + "</value></entry></metrics>";
	}

	/** Bytes of "bandwidth consuming device" broken down by the code, per AP. */
	static Reply brokenDown(int code, String fields, String... conditions) throws Exception {
		Reply reply = report(DEVICE, breakdown("bytes", code), fields, conditions);
		assertEquals(reply.xml, 0, reply.code);
		return reply;
	}

	/** The metric's cell of the row: "original" -> total and each breakdown value -> its part. */
	@SuppressWarnings("unchecked")
	static Map<Object, Object> split(Reply reply, String key, Object value, String metric) {
		// A broken-down metric's cell is a map, not a number: "original" holds the total, and
		// "BreakDown" maps each part key to a row of its own.
		Map<Object, Object> cell = (Map<Object, Object>) row(reply, key, value).get(metric);
		Map<Object, Object> split = map("original", cell.get("original"));
		for (Map.Entry<Object, Object> e : ((Map<Object, Object>) cell.get("BreakDown")).entrySet()) {
			// Each part's row holds the metric under the same alias, plus fields such as "name" or
			// "@bkType" that part() reads.
			split.put(e.getKey(), ((Map<Object, Object>) e.getValue()).get(metric));
		}
		return split;
	}

	@SuppressWarnings("unchecked")
	static Object part(Reply reply, String key, Object value, String metric, Object part, String field) {
		Map<Object, Object> cell = (Map<Object, Object>) row(reply, key, value).get(metric);
		// Part keys keep the reply's types, so callers pass 20L, 1 or "t1b" to match them.
		return ((Map<Object, Map<Object, Object>>) cell.get("BreakDown")).get(part).get(field);
	}

	static Map<Object, Object> map(Object... keysAndValues) {
		Map<Object, Object> map = new HashMap<>();
		// Arguments alternate key and value; an odd count makes the last key throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	// ---- conditions

	@Test
	public void domainKeepsTheOwnersRowsAndTheHistoryJoinWaitsForADeviceFilter() throws Exception {
		clients();
		// AP1 has two history rows yet stays at 150 instead of doubling, and owner 2's 999 on AP1
		// is left out.
		assertEquals(map("AP1", 150L, "AP2", 30L, "AP3", 7L), filtered("", "Domain", "DeviceHistoryTimeStamp"));
	}

	@Test
	public void deviceConditionKeepsTheDeviceCountedOnceOverItsCurrentHistoryRow() throws Exception {
		clients();
		// Only AP1's current history row is joined, so its 150 is counted once.
		assertEquals(map("AP1", 150L), filtered("<mac>AP1</mac>", "Domain", "Device", "DeviceHistoryTimeStamp"));
	}

	@Test
	public void deviceModelConditionKeepsTheModel() throws Exception {
		clients();
		// Only AP1 matches xxAP120.
		assertEquals(map("AP1", 150L), filtered("<deviceModel>xxAP120</deviceModel>", "Domain", "DeviceModel", "DeviceHistoryTimeStamp"));
		// AP320 has a code of its own, 2, after AP28 (0) and AP20 (1)
		sql("update hive_ap set hiveapmodel = 2 where macaddress = 'AP3'");
		assertEquals(map("AP3", 7L), filtered("<deviceModel>xxAP320</deviceModel>", "Domain", "DeviceModel", "DeviceHistoryTimeStamp"));
	}

	@Test
	public void deviceTypeConditionKeepsTheType() throws Exception {
		clients();
		// AP1 and AP3 share devicetype 0 and hiveaptype 1; AP2 has 1 and 2 and drops out.
		assertEquals(map("AP1", 150L, "AP3", 7L), filtered("<deviceType>AP</deviceType>", "Domain", "DeviceType", "DeviceHistoryTimeStamp"));
	}

	@Test
	public void unknownDeviceModelOrTypeIsAnsweredWithCode6Or7() throws Exception {
		clients();
		// Unknown model and type names fail with codes of their own instead of giving an empty
		// reply.
		assertEquals(6, report(DEVICE, metrics("bytes"), "<deviceModel>xxAP999</deviceModel>", "Domain", "DeviceModel").code);
		assertEquals(7, report(DEVICE, metrics("bytes"), "<deviceType>ZZ</deviceType>", "Domain", "DeviceType").code);
	}

	@Test
	public void networkPolicyConditionKeepsThePolicyOfTheCurrentHistoryRow() throws Exception {
		clients();
		// AP2 is the only current row with policy 20. AP1's ended row also has 20 but is ignored.
		assertEquals(map("AP2", 30L), filtered("<networkPolicy>20</networkPolicy>", "Domain", "NetworkPolicy", "DeviceHistoryTimeStamp"));
	}

	@Test
	public void tag1ConditionKeepsTheFirstTag() throws Exception {
		clients();
		// t1a is the first tag of AP1 and AP3, while AP2's first tag is t1b.
		assertEquals(map("AP1", 150L, "AP3", 7L), filtered("<tag1>t1a</tag1>", "Domain", "Tag1", "DeviceHistoryTimeStamp"));
	}

	@Test
	public void tag2ConditionKeepsTheSecondTag() throws Exception {
		clients();
		// t2b is the current second tag of AP2 and AP3; AP1 has t2b only on its ended row.
		assertEquals(map("AP2", 30L, "AP3", 7L), filtered("<tag2>t2b</tag2>", "Domain", "Tag2", "DeviceHistoryTimeStamp"));
	}

	@Test
	public void tag3ConditionKeepsTheThirdTag() throws Exception {
		clients();
		// t3c is on AP3's current row and AP1's ended row, and only AP3 is kept.
		assertEquals(map("AP3", 7L), filtered("<tag3>t3c</tag3>", "Domain", "Tag3", "DeviceHistoryTimeStamp"));
	}

	@Test
	public void topologyConditionKeepsTheDevicesUnderTheMap() throws Exception {
		clients();
		// Map 102 is in the current topologygroup of AP2 and AP3; AP1 lists 102 only on its ended
		// row.
		assertEquals(map("AP2", 30L, "AP3", 7L), filtered("<topology>102</topology>", "Domain", "Topology", "DeviceHistoryTimeStamp"));
	}

	@Test
	public void policyAndTopology0AddNoFilter() throws Exception {
		clients();
		// Value 0 for either condition keeps all three devices, just as if the condition were
		// absent.
		assertEquals(map("AP1", 150L, "AP2", 30L, "AP3", 7L),
				filtered("<networkPolicy>0</networkPolicy><topology>0</topology>", "Domain", "NetworkPolicy", "Topology"));
	}

	// ---- group-by codes of "bandwidth provider"

	static Map<Object, Object> groupedBy(int code, String column) throws Exception {
		// Only Domain is applied, so all three devices count toward each group.
		Reply reply = report("bandwidth provider", metrics("bytes"), "<groupBy>" + code + "</groupBy>", "Domain");
		assertEquals(reply.xml, 0, reply.code);
		return column(reply, column, "bytes");
	}

	@Test
	public void groupBy124GivesARowPerDevice() throws Exception {
		clients();
		assertEquals(map("AP1", 150L, "AP2", 30L, "AP3", 7L), groupedBy(124, "apmac"));
	}

	@Test
	public void groupBy126GivesARowPerUserProfile() throws Exception {
		clients();
		assertEquals(map("staff", 130L, "guest", 57L), groupedBy(126, "userProfileName"));
	}

	@Test
	public void groupBy127GivesARowPerSsid() throws Exception {
		clients();
		assertEquals(map("S1", 130L, "S2", 57L), groupedBy(127, "ssid"));
	}

	@Test
	public void groupBy0GivesTheTotalRowAndAnUnknownCodeATotalWithoutRowIndex() throws Exception {
		clients();
		// Group-by 0 gives one row with row_index 1 holding 150 + 30 + 7 = 187. Code 125 still
		// sums to 187, but its row has no row_index, so column() keys it under null.
		assertEquals(map(1, 187L), groupedBy(0, "row_index"));
		assertEquals(map(null, 187L), groupedBy(125, "row_index"));
	}

	// ---- breakdown codes

	@Test
	public void breakdown115SplitsEachClientsBytesByApplication() throws Exception {
		clients();
		// This split reads hm_repo_app_data_hour, not the client data: C1 is 10 for app 5 plus 20
		// for app 6, so 30. C2 on AP2 is 4, and owner 2's 99 is dropped.
		sql("insert into hm_repo_app_data_hour (owner, timestamp, apmac, clientmac, application, bytes) values "
				+ "(1, 3600000, 'AP1', 'C1', 5, 10), (1, 3600000, 'AP1', 'C1', 6, 20), (1, 3600000, 'AP2', 'C2', 5, 4), (2, 3600000, 'AP1', 'C1', 5, 99)");
		Reply reply = report("top 20 client by application usage", breakdown("bytes", 115), "", "Domain");
		assertEquals(reply.xml, 0, reply.code);
		assertEquals(map("original", 30L, 5, 10L, 6, 20L), split(reply, "clientmac", "C1", "bytes"));
		assertEquals(map("original", 4L, 5, 4L), split(reply, "clientmac", "C2", "bytes"));
		// Each application part carries the name from the application table.
		assertEquals("mail", part(reply, "clientmac", "C1", "bytes", 6, "name"));
	}

	@Test
	public void breakdown116SplitsEachDevicesBytesByOs() throws Exception {
		clients();
		Reply reply = brokenDown(116, "", "Domain");
		// AP1 splits into C1's Linux 100 and C2's Win 50.
		assertEquals(map("original", 150L, "Linux", 100L, "Win", 50L), split(reply, "apmac", "AP1", "bytes"));
		assertEquals(map("original", 7L, "Win", 7L), split(reply, "apmac", "AP3", "bytes"));
	}

	@Test
	public void breakdown118SplitsByTheCurrentNetworkPolicy() throws Exception {
		clients();
		Reply reply = brokenDown(118, "", "Domain");
		// Policy part keys are the current networkpolicy values as Long: 10 for AP1 and 20 for
		// AP2.
		assertEquals(map("original", 150L, 10L, 150L), split(reply, "apmac", "AP1", "bytes"));
		assertEquals(map("original", 30L, 20L, 30L), split(reply, "apmac", "AP2", "bytes"));
		// The policy part carries the cwp name and @bkType "3". Device-type parts carry "2", tag-1
		// parts "4" and map parts "1".
		assertEquals("policyB", part(reply, "apmac", "AP2", "bytes", 20L, "CWPname"));
		assertEquals("3", part(reply, "apmac", "AP2", "bytes", 20L, "@bkType"));
	}

	@Test
	public void breakdown119SplitsByDeviceType() throws Exception {
		clients();
		Reply reply = brokenDown(119, "", "Domain");
		// Device-type keys are Integers: 0 for AP1, 1 for AP2.
		assertEquals(map("original", 150L, 0, 150L), split(reply, "apmac", "AP1", "bytes"));
		assertEquals(map("original", 30L, 1, 30L), split(reply, "apmac", "AP2", "bytes"));
		assertEquals("2", part(reply, "apmac", "AP2", "bytes", 1, "@bkType"));
	}

	@Test
	public void breakdown120SplitsByDeviceModel() throws Exception {
		clients();
		Reply reply = brokenDown(120, "<deviceType>AP</deviceType>", "Domain", "DeviceType", "DeviceHistoryTimeStamp");
		// The type filter drops AP2, leaving two rows; AP1 and AP3 both fall into the part keyed
		// 1.
		assertEquals(2, reply.rows().size());
		assertEquals(map("original", 150L, 1, 150L), split(reply, "apmac", "AP1", "bytes"));
		assertEquals(map("original", 7L, 1, 7L), split(reply, "apmac", "AP3", "bytes"));
	}

	@Test
	public void breakdown121SplitsByTag1() throws Exception {
		clients();
		Reply reply = brokenDown(121, "", "Domain");
		assertEquals(map("original", 150L, "t1a", 150L), split(reply, "apmac", "AP1", "bytes"));
		assertEquals(map("original", 30L, "t1b", 30L), split(reply, "apmac", "AP2", "bytes"));
		assertEquals("4", part(reply, "apmac", "AP2", "bytes", "t1b", "@bkType"));
	}

	@Test
	public void breakdown122SplitsByTag2() throws Exception {
		clients();
		Reply reply = brokenDown(122, "", "Domain");
		assertEquals(map("original", 150L, "t2a", 150L), split(reply, "apmac", "AP1", "bytes"));
		assertEquals(map("original", 7L, "t2b", 7L), split(reply, "apmac", "AP3", "bytes"));
	}

	@Test
	public void breakdown123SplitsByTag3() throws Exception {
		clients();
		// The tag-2 filter keeps AP2 and AP3, whose third tags t3b and t3c become the parts.
		Reply reply = brokenDown(123, "<tag2>t2b</tag2>", "Domain", "Tag2", "DeviceHistoryTimeStamp");
		assertEquals(2, reply.rows().size());
		assertEquals(map("original", 30L, "t3b", 30L), split(reply, "apmac", "AP2", "bytes"));
		assertEquals(map("original", 7L, "t3c", 7L), split(reply, "apmac", "AP3", "bytes"));
	}

	@Test
	public void breakdown124SplitsByDevice() throws Exception {
		clients();
		Reply reply = brokenDown(124, "", "Domain");
		// Each device forms a single part of its own.
		assertEquals(map("original", 150L, "AP1", 150L), split(reply, "apmac", "AP1", "bytes"));
		assertEquals(map("original", 30L, "AP2", 30L), split(reply, "apmac", "AP2", "bytes"));
	}

	@Test
	public void breakdown126SplitsByUserProfile() throws Exception {
		clients();
		Reply reply = brokenDown(126, "", "Domain");
		assertEquals(map("original", 150L, "staff", 100L, "guest", 50L), split(reply, "apmac", "AP1", "bytes"));
		assertEquals(map("original", 7L, "guest", 7L), split(reply, "apmac", "AP3", "bytes"));
	}

	@Test
	public void breakdown127SplitsBySsid() throws Exception {
		clients();
		Reply reply = brokenDown(127, "", "Domain");
		assertEquals(map("original", 150L, "S1", 100L, "S2", 50L), split(reply, "apmac", "AP1", "bytes"));
		assertEquals(map("original", 30L, "S1", 30L), split(reply, "apmac", "AP2", "bytes"));
	}

	@Test
	public void topologyBreakdownSplitsByTheMapsOneLevelBelowTheRequestedOne() throws Exception {
		clients();
		// This axis reads device interface bytes: AP2 30 and AP3 5 + 2 = 7. AP1 lies outside map
		// 102.
		sql("insert into hm_repo_network_interface_hour (owner, timestamp, apmac, rx24bytecount, tx24bytecount, rx5bytecount, tx5bytecount, rxwiredbytecount, txwiredbytecount) values "
				+ "(1, 3600000, 'AP1', 100, 0, 0, 0, 0, 0), (1, 3600000, 'AP2', 30, 0, 0, 0, 0, 0), (1, 3600000, 'AP3', 5, 2, 0, 0, 0, 0)");
		// Code 1 splits by the maps directly under 102, keyed as Long: AP2 into 301 Floor 1 and
		// AP3 into 302 Floor 2.
		Reply reply = report("bandwidth provider for device", breakdown("bytes", 1), "<topology>102</topology>", "Domain", "Topology", "DeviceHistoryTimeStamp");
		assertEquals(reply.xml, 0, reply.code);
		assertEquals(2, reply.rows().size());
		assertEquals(map("original", 30L, 301L, 30L), split(reply, "apmac", "AP2", "bytes"));
		assertEquals(map("original", 7L, 302L, 7L), split(reply, "apmac", "AP3", "bytes"));
		assertEquals("Floor 2", part(reply, "apmac", "AP3", "bytes", 302L, "name"));
		assertEquals("1", part(reply, "apmac", "AP3", "bytes", 302L, "@bkType"));
	}

	@Test
	public void floorTopologyBreakdownKeepsEachTotalWithAnEmptySplit() throws Exception {
		clients();
		// Under 301 only AP2 stays, and its cell keeps the total 30 with an empty BreakDown. Node
		// 401, the only map below 301, carries an apid.
		Reply reply = brokenDown(1, "<topology>301</topology>", "Domain", "Topology", "DeviceHistoryTimeStamp");
		assertEquals(map("original", 30L), split(reply, "apmac", "AP2", "bytes"));
		assertEquals(1, reply.rows().size());
	}

	// ---- branches the breakdowns rest on

	@Test
	public void aTotalRowAddsItsParts() throws Exception {
		clients();
		// The group-by 0 total of 187 splits by device type: type 0 is AP1 150 + AP3 7 = 157, and
		// type 1 is AP2's 30.
		Reply reply = report("bandwidth provider", breakdown("bytes", 119), "<groupBy>0</groupBy>", "Domain");
		assertEquals(reply.xml, 0, reply.code);
		assertEquals(map("original", 187L, 0, 157L, 1, 30L), split(reply, "row_index", 1, "bytes"));
		// the OS breakdown filters the hour table on the total row's row_index
		reply = report("bandwidth provider", breakdown("bytes", 116), "<groupBy>0</groupBy>", "Domain");
		assertEquals(reply.xml, 0, reply.code);
		assertEquals(map("original", 187L, "Linux", 130L, "Win", 57L), split(reply, "row_index", 1, "bytes"));
	}

	@Test
	public void aRateTotalAddsTheRatesOfItsParts() throws Exception {
		devices();
		// Airtime is taken over collectperiod 120: C1 on AP1 is 30 / 120 = 0.25, and on AP2 (48 +
		// 12) / 120 = 0.5.
		sql("insert into hm_repo_client_data_hour (owner, timestamp, apmac, clientmac, osname, collectperiod, rx24airtime, tx24airtime, rx5airtime, tx5airtime) values "
				+ "(1, 3600000, 'AP1', 'C1', 'Linux', 120, 30, 0, 0, 0), (1, 3600000, 'AP2', 'C1', 'Win', 120, 0, 0, 48, 12)");
		Reply reply = report("client w/ the most airtime usage", breakdown("total airtime %", 119), "", "Domain");
		assertEquals(reply.xml, 0, reply.code);
		// The total 0.75 is the sum of the two device-type parts, not their mean.
		assertEquals(map("original", 0.75, 0, 0.25, 1, 0.5), split(reply, "clientmac", "C1", "total airtime %"));
		// the OS breakdown keeps the total's two decimals too
		reply = report("client w/ the most airtime usage", breakdown("total airtime %", 116), "", "Domain");
		assertEquals(reply.xml, 0, reply.code);
		assertEquals(map("original", 0.75, "Linux", 0.25, "Win", 0.5), split(reply, "clientmac", "C1", "total airtime %"));
	}

	@Test
	public void metricsOtherThanTheOrderOneBreakDown() throws Exception {
		clients();
		// Each metric entry carries its own breakdown code. bytes is not requested, yet it still
		// comes back as a plain number.
		Reply reply = report(DEVICE, "<metrics><entry><key>total distinct client devices</key><value>119</value></entry>"
				+ "<entry><key>inbound 2.4 GHz bytes</key><value>116</value></entry></metrics>", "", "Domain");
		assertEquals(reply.xml, 0, reply.code);
		// AP1 has two distinct clients, C1 and C2, both under device type 0.
		assertEquals(map("original", 2L, 0, 2L), split(reply, "apmac", "AP1", "total distinct client devices"));
		// On 2.4 GHz inbound only C1's 60 counts, so Linux is 60 and Win 0.
		assertEquals(map("original", 60L, "Linux", 60L, "Win", 0L), split(reply, "apmac", "AP1", "inbound 2.4 GHz bytes"));
		assertEquals(150L, row(reply, "apmac", "AP1").get("bytes"));
	}

	@Test
	public void aCodeWithoutABreakdownOfItsOwnLeavesTheMetricWhole() throws Exception {
		clients();
		// Code 125 has no breakdown, so bytes stays a plain number per device and column() reads
		// it directly.
		assertEquals(map("AP1", 150L, "AP2", 30L, "AP3", 7L), column(brokenDown(125, "", "Domain"), "apmac", "bytes"));
	}
}
