/*
 * Checks the report worker's answers for client-session, system and audit axes. Each test fills
 * tables through sql, sends a request built by ask for domain 1 over the first three hours, and
 * reads the parsed rows back from the Reply. Host, administrator and on-premise values come from
 * the stub HMQuery that lookups installs before each test, which runs after the base class has
 * emptied every table. ok and count assert the reply code, the row count and one row's count,
 * passing the reply XML as the failure message.
 */
package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Issue 9: active clients, system and administration axes, answered through the management server's lookups. */
public class OnlineUserAxesTest extends ReportTestBase {

	/**
	 * Condition element added to every request built by ask.
	 */
	static final String DOMAIN = "<condition>com.ah.nms.worker.report.refactor.condition.DomainCondition</condition>";
	/**
	 * Metric alias asked for, and also the key under which each row carries its count.
	 */
	static final String COUNT = "total distinct client devices";

	@Before
	public void lookups() {
		Axis.setHMQuery(new com.ah.nms.stub.ManagementServerHMQuery());
	}

	/** APs of owner 1 (AP1 named) and 2; four connected sessions on owner 1's APs, one gone, one on owner 2's AP. */
	static void sessions() throws Exception {
		// Owner 1 has four connected sessions, three on AP1 and one on AP2. The connectstate 0
		// session on AP2 and owner 2's session on AP9 stay out of every count below, so P1 counts
		// 2, not 4.
		sql("insert into hive_ap (id, owner, macaddress, hostname) values (1, 1, 'AP1', 'lobby'), (2, 1, 'AP2', null), (3, 2, 'AP9', 'other')",
				"insert into ah_clientsession (owner, apmac, clientmac, connectstate, userprofilename, clientssid, clientosinfo, "
				+ "clientuserprofid, clientmacprotocol) values "
				+ "(1, 'AP1', '001B63000001', 1, 'P1', 'S1', 'iOS 17', 10, 4), (1, 'AP1', '001B63000002', 1, 'P1', 'S1', 'iOS 17', 10, 4), "
				+ "(1, 'AP1', '3C5AB4000003', 1, 'P2', 'S1', 'Android', 20, 5), (1, 'AP2', 'AABBCC000004', 1, null, 'S2', '', 30, 6), "
				+ "(1, 'AP2', '001B63000005', 0, 'P1', 'S2', 'iOS 17', 10, 4), (2, 'AP9', '001B63000006', 1, 'P1', 'S1', 'iOS 17', 10, 4)");
	}

	/**
	 * The window from 0 to 10,800,000 ms is three hours at a 3,600 s sample. The audit tests rely
	 * on it to drop the row logged at 99,999,999.
	 */
	static Reply ask(String axis, String... metrics) throws Exception {
		return ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>3600</sample>" + DOMAIN
				+ metrics(metrics) + "<axis>" + axis + "</axis>");
	}

	/**
	 * A reply without a code element keeps code 0 and so passes the first check.
	 */
	static Reply ok(Reply reply, int rows) {
		assertEquals(reply.xml, 0, reply.code);
		assertEquals(reply.xml, rows, reply.rows().size());
		return reply;
	}

	/**
	 * The count is read through Number because its boxed type follows the type attribute in the
	 * reply.
	 */
	static void count(Reply reply, String axis, String name, long count) {
		assertEquals(reply.xml, count, ((Number) row(reply, axis, name).get(COUNT)).longValue());
	}

	@Test
	public void radioModeLeavesOutWiredClients() throws Exception {
		sessions();
		// Protocols 4 and 5 give 11ng (two sessions) and 11ac (one). Owner 1's protocol 6 session
		// yields no row, so there are two rows, the larger count first.
		Reply reply = ok(ask("client device radio mode", COUNT), 2);
		assertEquals("11ng", reply.rows().get(0).get("client device radio mode"));
		count(reply, "client device radio mode", "11ng", 2);
		count(reply, "client device radio mode", "11ac", 1);
	}

	/** The subclasses' order by ClientCount desc reaches the SQL. */
	@Test
	public void activeClientsAreSortedByCount() throws Exception {
		// Nine connected sessions: i 1-5 have protocol 5 and profile staff, 6-8 protocol 4 and
		// guest, and 9 protocol 2 with no profile. Both axes therefore count 5, 3 and 1.
		sql("insert into hive_ap (id, owner, macaddress) values (1, 1, 'AP1')",
				"insert into ah_clientsession (owner, apmac, clientmac, connectstate, clientmacprotocol, userprofilename) "
				+ "select 1, 'AP1', 'C' || i, 1, case when i <= 5 then 5 when i <= 8 then 4 else 2 end, "
				+ "case when i <= 5 then 'staff' when i <= 8 then 'guest' end from generate_series(1, 9) i");
		// Rows come back by count, so 11ac (5) is first and 11g (1) is last.
		Reply modes = ok(ask("client device radio mode", COUNT), 3);
		assertEquals("11ac", modes.rows().get(0).get("client device radio mode"));
		assertEquals("11g", modes.rows().get(2).get("client device radio mode"));
		assertEquals("staff", ok(ask("client associated User Profile(s)", COUNT), 3).rows().get(0).get("client associated User Profile(s)"));
	}

	@Test
	public void userProfilesPoolBlankOnesAsUnknown() throws Exception {
		sessions();
		// The null profile on AP2 is reported as unknown, and the disconnected P1 session is not
		// counted.
		Reply reply = ok(ask("client associated User Profile(s)", COUNT), 3);
		count(reply, "client associated User Profile(s)", "P1", 2);
		count(reply, "client associated User Profile(s)", "P2", 1);
		count(reply, "client associated User Profile(s)", "unknown", 1);
	}

	@Test
	public void activeClientsByUserProfileId() throws Exception {
		sessions();
		Reply reply = ok(ask("active clients by user profile", COUNT), 3);
		// Ids come back typed int, so the int overload matches them through Integer.equals. Id 10
		// (two sessions) comes before 20 and 30.
		assertEquals(10, reply.rows().get(0).get("active clients by user profile"));
		count(reply, "active clients by user profile", 10, 2);
		count(reply, "active clients by user profile", 30, 1);
	}

	/**
	 * Kept apart from the String overload so that row compares against an Integer, which is what
	 * ids parsed as int become.
	 */
	static void count(Reply reply, String axis, int id, long count) {
		assertEquals(reply.xml, count, ((Number) row(reply, axis, id).get(COUNT)).longValue());
	}

	@Test
	public void osTypesAreNamedAndSortedByCount() throws Exception {
		sessions();
		// Three Windows sessions make it the top type, and the empty clientosinfo is counted as
		// unknown.
		sql("insert into ah_clientsession (owner, apmac, clientmac, connectstate, clientosinfo) values "
				+ "(1, 'AP2', 'AABBCC000007', 1, 'Windows'), (1, 'AP2', 'AABBCC000008', 1, 'Windows'), (1, 'AP2', 'AABBCC000009', 1, 'Windows')");
		Reply reply = ok(ask("client device OS/type", COUNT), 4);
		assertEquals("Windows", reply.rows().get(0).get("client device OS/type"));
		assertEquals("iOS 17", reply.rows().get(1).get("client device OS/type"));
		count(reply, "client device OS/type", "iOS 17", 2);
		count(reply, "client device OS/type", "unknown", 1);
		count(reply, "client device OS/type", "Android", 1);
	}

	@Test
	public void vendorsFromMacPrefixesAlsoWithoutTheCountMetric() throws Exception {
		sessions();
		// When only the MAC metric is asked, the rows still carry the count under COUNT.
		for (String metric : new String[] { COUNT, "MAC" }) {
			// The prefixes group owner 1's connected sessions as 2, 1 and 1, and the largest group
			// comes first.
			Reply reply = ok(ask("client device vendor", metric), 3);
			assertEquals("Apple", reply.rows().get(0).get("client device vendor"));
			count(reply, "client device vendor", "Apple", 2);
			count(reply, "client device vendor", "Google", 1);
			count(reply, "client device vendor", "Unknown", 1);
		}
	}

	@Test
	public void clientDevicesPerServerNamedByHost() throws Exception {
		sessions();
		// Also asked for its own "MAC" metric, whose field follows the count after a comma
		for (String metric : new String[] { COUNT, "MAC" }) {
			Reply reply = ok(ask("total client devices server(s) (port)", metric), 2);
			// AP1 has three connected sessions and a hostname, so it is first and named lobby. AP2
			// has no hostname and is named by its MAC.
			Map<Object, Object> ap1 = reply.rows().get(0);
			assertEquals("lobby", ap1.get("total client devices server(s) (port)"));
			assertEquals("AP1", ap1.get("MAC"));
			// The count is typed long in the reply, hence 3L.
			assertEquals(3L, ap1.get(COUNT));
			count(reply, "total client devices server(s) (port)", "AP2", 1);
		}
	}

	@Test
	public void systemInformationCountsClientsAndAsksTheProvider() throws Exception {
		sessions();
		long now = System.currentTimeMillis();
		// Owner 1's non-global rows from an hour back give 3+2+1 and 1, 7 in all, which beats the
		// 5 from two hours back. The global 50, the two-day-old 90 and owner 2's 80 are left out
		// of the maximum.
		sql("insert into max_clients_count (owner, timestamp, client24count, client5count, clientwiredcount, globalflg) values "
				+ "(1, " + (now - 3600000) + ", 3, 2, 1, false), (1, " + (now - 3600000) + ", 1, 0, 0, false), "
				+ "(1, " + (now - 7200000) + ", 5, 0, 0, false), (1, " + (now - 7200000) + ", 50, 0, 0, true), "
				+ "(1, " + (now - 172800000L) + ", 90, 0, 0, false), (2, " + (now - 3600000) + ", 80, 0, 0, false)");
		Reply reply = ok(ask("system information", "current active client count", "OnPremise - up", "OnPremise - host(s)"), 1);
		Map<Object, Object> info = reply.rows().get(0);
		// Owner 1 has four connected sessions: three on AP1 and one on AP2.
		assertEquals(4L, info.get("current active client count"));
		// This value appears in the row although it was not requested, and it is typed int.
		assertEquals(7, info.get("max concurrent client devices"));
		assertTrue(((Number) info.get("OnPremise - up")).longValue() > 0);
		assertNotNull(info.get("OnPremise - host(s)"));
	}

	@Test
	public void loginAdministratorsFromActiveUsers() throws Exception {
		// The admin name and IP come from the stub lookup installed in lookups, not from a table.
		Map<Object, Object> admin = ok(ask("login administrator", "admin name"), 1).rows().get(0);
		assertEquals(System.getProperty("user.name"), admin.get("login administrator"));
		assertEquals("127.0.0.1", admin.get("IP"));
	}

	@Test
	public void auditedOperationsNewestFirstWithResultNames() throws Exception {
		// Only owner 1's rows at 3,600,000 and 7,200,000 fall inside the three-hour window, hence
		// two rows.
		sql("insert into hm_auditlog (owner, logtimestamp, userowner, hostip, status, opeationcomment) values "
				+ "(1, 3600000, 'admin', '10.0.0.1', 0, 'saved policy'), (1, 7200000, 'ops', '10.0.0.2', 1, 'rebooted AP1'), "
				+ "(1, 99999999, 'admin', '10.0.0.1', 0, 'too late'), (2, 3600000, 'x', '10.0.0.3', 0, 'other owner')");
		Reply reply = ok(ask("audited operation", "time", "adminitrator", "IP", "result"), 2);
		Map<Object, Object> newest = reply.rows().get(0);
		assertEquals("rebooted AP1", newest.get("audited operation"));
		// Status 1 is reported as failed and status 0 as successful.
		assertEquals("failed", newest.get("result"));
		assertEquals(7200000L, newest.get("time"));
		assertEquals("ops", newest.get("adminitrator"));
		// Each row also carries the operation comment under the message column.
		assertEquals("successful", row(reply, "message", "saved policy").get("result"));
		// The request's order names a metric's alias, which the select gives it: metric, order, first value
		Object[][] orders = { { "adminitrator", "asc", "admin" }, { "time", "asc", 3600000L }, { "time", "desc", 7200000L } };
		for (Object[] order : orders) {
			Reply ordered = ok(ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>3600</sample>" + DOMAIN
					+ "<orderby><name>" + order[0] + "</name><sortorder>" + order[1] + "</sortorder></orderby>"
					+ metrics((String) order[0]) + "<axis>audited operation</axis>"), 2);
			// Ascending, admin sorts before ops and 3,600,000 comes first; descending, 7,200,000
			// comes first.
			assertEquals(order[2], ordered.rows().get(0).get(order[0]));
		}
	}

	@Test
	public void aFailedAuditQueryIsAnsweredAsAnException() throws Exception {
		// ordered by a metric the request leaves out, whose column the select lacks
		Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>3600</sample>" + DOMAIN
				+ "<orderby><name>IP</name><sortorder>asc</sortorder></orderby>" + metrics("time") + "<axis>audited operation</axis>");
		// Code 4 is the reply when the query fails in the database.
		assertEquals(reply.xml, 4, reply.code);
	}

	@Test
	public void unknownMetricIsAnsweredWithCode1AndItsName() throws Exception {
		Reply reply = ask("audited operation", "result", "no such metric");
		// The message names the unknown alias, even though a known one (result) is asked in the
		// same request.
		assertEquals(1, reply.code);
		assertEquals("no such metric", reply.message);
	}
}
