package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

/**
 * Watch-list application reports and the top-N applications over time. Owner 1 watches mail (5), web (6) and
 * the custom crm (900) through one profile; video (7) is not watched. The same rows sit in every sample's
 * table with bytes scaled by k = 1..5, so each sample shows which table it read.
 */
public class WatchlistAxesTest extends ReportTestBase {

	static final String C = "<condition>com.ah.nms.worker.report.refactor.condition.";
	static final String DOMAIN = C + "DomainCondition</condition>";
	/** Custom-SQL axes are asked for a map (topology 77), as the management server does (G17). */
	static final String SCOPED = "<topology>77</topology>" + C + "DeviceHistoryTimeStampCondition</condition>" + C
			+ "TopologyCondition</condition>" + DOMAIN;
	/**
	 * TABLES and SAMPLES are index-aligned. SAMPLES[i] must read TABLES[i], whose bytes were
	 * multiplied by i + 1, and -1 reads the _month table.
	 */
	static final String[] TABLES = { "", "_hour", "_date", "_week", "_month" };
	static final int[] SAMPLES = { 60, 3600, 86400, 604800, -1 };

	@Before
	public void seed() throws Exception {
		sql("insert into application (id, appcode, appname, appgroupname) values (1, 5, 'mail', 'office'), "
				+ "(2, 6, 'web', 'browsing'), (3, 7, 'video', 'media')",
				"insert into custom_application (id, owner, appcode, customappname) values (11, 1, 900, 'crm')",
				"insert into application_profile (id, owner) values (20, 1)",
				"insert into appprofile_app (profile_id, app_id) values (20, 1), (20, 2)",
				"insert into appprofile_custom_app (profile_id, customapp_id) values (20, 11)",
				"insert into network_device_history (mac, owner, topologygroup) values ('AP1', 1, '{77}'), ('AP2', 1, '{77}')",
				"insert into client_device_info (owner, mac, hostname) values (1, 'C1', 'laptop')");
		// Per k, owner 1's bytes sum to 100 + 50 + 30 + 400 + 20 + 5000 = 5600, the base of
		// percent usage. Owner 2's 999 must never appear.
		for (int i = 0; i < TABLES.length; i++) {
			sql("insert into hm_repo_app_data" + TABLES[i] + " (owner, timestamp, apmac, clientmac, application, ssid, "
					+ "username, bytes) select owner, t, ap, c, app, ssid, u, b * " + (i + 1) + " from (values "
					+ "(1, 3600000, 'AP1', 'C1', 5, 'corp', 'ann', 100), (1, 7200000, 'AP2', 'C1', 5, 'corp', 'ann', 50), "
					+ "(1, 3600000, 'AP1', 'C2', 5, 'guest', 'bob', 30), (1, 3600000, 'AP2', 'C2', 6, 'guest', 'bob', 400), "
					+ "(1, 7200000, 'AP1', 'C1', 900, 'corp', 'ann', 20), (1, 3600000, 'AP1', 'C3', 7, 'corp', 'cy', 5000), "
					+ "(2, 3600000, 'AP9', 'C1', 5, 'corp', 'ann', 999)) v (owner, t, ap, c, app, ssid, u, b)");
		}
	}

	static Reply ask(int sample, String extra, String axis, String... aliases) throws Exception {
		Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>" + sample
				+ "</sample>" + extra + metrics(aliases) + "<axis>" + axis + "</axis>");
		// Every request sent through this helper must succeed. Requests expected to fail use the
		// base class's one-argument ask.
		assertEquals(reply.xml, 0, reply.code);
		return reply;
	}

	static List<Object> column(Reply reply, String name) {
		List<Object> values = new ArrayList<>();
		for (Map<Object, Object> row : reply.rows()) {
			values.add(row.get(name));
		}
		return values;
	}

	@Test
	public void watchlistBandwidthApplicationSumsOnlyWatchedApplications() throws Exception {
		for (int i = 0; i < SAMPLES.length; i++) {
			long k = i + 1;
			Reply reply = ask(SAMPLES[i], DOMAIN, "watchlist bandwidth application", "bytes");
			assertEquals(reply.xml, list(6, 5, 900), column(reply, "application"));
			// Mail is 100 + 50 + 30 = 180, web 400 and crm 20. Video's 5000 is unwatched and
			// absent. Rows come ordered by bytes, most first.
			assertEquals(list(400 * k, 180 * k, 20 * k), column(reply, "bytes"));
			assertEquals(list("web", "mail", "crm"), column(reply, "watchlist bandwidth application"));
		}
	}

	@Test
	public void watchlistByUsageCountsUsersAndNamesTheTopOfEachApplication() throws Exception {
		for (int i = 0; i < SAMPLES.length; i++) {
			long k = i + 1;
			Reply reply = ask(SAMPLES[i], SCOPED, "watchlist bandwidth application by usage", "bytes", "users",
					"percent usage", "top user", "top SSId", "top network device", "top client device", "top client host");
			assertEquals(reply.xml, "{5=" + 180 * k + ", 6=" + 400 * k + ", 900=" + 20 * k + "}", by(reply, "bytes"));
			// Users are counted per application: mail has ann and bob.
			assertEquals("{5=2, 6=1, 900=1}", by(reply, "users"));
			// share of all owner 1 bytes (5600 k): 180/5600, 400/5600, 20/5600, truncated to two decimals
			assertEquals("{5=3.21, 6=7.14, 900=0.35}", by(reply, "percent usage"));
			Map<Object, Object> mail = row(reply, "application", 5);
			assertEquals("mail", mail.get("watchlist bandwidth application by usage"));
			assertEquals("office", mail.get("group"));
			// The tops are chosen by bytes: ann's 150 against bob's 30, AP1's 130 against AP2's
			// 50, and C1's 150 against C2's 30.
			assertEquals("ann", mail.get("top user"));
			assertEquals("corp", mail.get("top SSId"));
			assertEquals("AP1", mail.get("top network device"));
			assertEquals("C1", mail.get("top client device"));
			assertEquals("laptop", mail.get("top client host"));
			// C2 has no host name: the MAC is shown
			assertEquals("C2", row(reply, "application", 6).get("top client host"));
		}
	}

	@Test
	public void watchlistByClientsCountsClientsAndNamesTheTopClientHost() throws Exception {
		for (int i = 0; i < SAMPLES.length; i++) {
			long k = i + 1;
			Reply reply = ask(SAMPLES[i], SCOPED, "watchlist bandwidth application by clients", "bytes",
					"client devices", "percent usage", "top user", "top client host");
			assertEquals(reply.xml, "{5=" + 180 * k + ", 6=" + 400 * k + ", 900=" + 20 * k + "}", by(reply, "bytes"));
			assertEquals("{5=2, 6=1, 900=1}", by(reply, "client devices"));
			assertEquals("{5=3.21, 6=7.14, 900=0.35}", by(reply, "percent usage"));
			assertEquals("{5=ann, 6=bob, 900=ann}", by(reply, "top user"));
			assertEquals("{5=laptop, 6=C2, 900=laptop}", by(reply, "top client host"));
			assertEquals("crm", row(reply, "application", 900).get("watchlist bandwidth application by clients"));
		}
	}

	@Test
	public void topValuesTakeTheUserProfileAndTheSsidTogether() throws Exception {
		// Only the hour table, read by sample 3600, gets a profile. The other tables keep none.
		sql("update hm_repo_app_data_hour set userprofilename = 'staff'");
		String filter = SCOPED + "<ssid>guest</ssid><userProfile>staff</userProfile>";
		for (String axis : new String[] { "watchlist bandwidth application by usage", "watchlist bandwidth application by clients" }) {
			Reply reply = ask(3600, filter, axis, "bytes", "top user");
			// only bob is on guest: mail 30 bytes, web 400 bytes
			assertEquals(reply.xml, "{5=bob, 6=bob}", by(reply, "top user"));
		}
	}

	@Test
	public void watchlistTimeBreaksWatchedBytesDownPerHour() throws Exception {
		for (int i = 0; i < SAMPLES.length; i++) {
			long k = i + 1;
			Reply reply = ask(SAMPLES[i], DOMAIN, "watchlist time for bandwidth application", "bytes");
			assertEquals(reply.xml, list(3600000L, 7200000L), column(reply, "watchlist time for bandwidth application"));
			// At 3600000 the breakdown is web 400 and mail 100 + 30 = 130, totalling 530. At
			// 7200000 it is mail 50 and crm 20, totalling 70. The breakdown lists applications by
			// bytes, most first.
			assertBytes(reply.rows().get(0), 530 * k, 6, 400 * k, 5, 130 * k);
			assertBytes(reply.rows().get(1), 70 * k, 5, 50 * k, 900, 20 * k);
		}
	}

	@Test
	public void timeForTopNKeepsTheRowsHeaviestApplications() throws Exception {
		for (int i = 0; i < SAMPLES.length; i++) {
			long k = i + 1;
			// rows 3: video, web and mail; crm (20) is left out
			Reply reply = ask(SAMPLES[i], DOMAIN + "<rows>3</rows>", "time for top N bandwidth application", "bytes");
			assertEquals(reply.xml, list(3600000L, 7200000L), column(reply, "timestamp"));
			// The total counts only the kept applications, so 7200000 shows 50, not mail's 50 plus
			// crm's 20.
			assertBytes(reply.rows().get(0), 5530 * k, 7, 5000 * k, 6, 400 * k, 5, 130 * k);
			assertBytes(reply.rows().get(1), 50 * k, 5, 50 * k);
		}
	}

	/** Application 0, the rollup's "other applications", has no catalogue row and is named by its code. */
	@Test
	public void timeForTopNNamesApplicationZeroByItsCode() throws Exception {
		sql("insert into hm_repo_app_data (owner, timestamp, apmac, clientmac, application, bytes) values (1, 3600000, 'AP1', 'C1', 0, 20000)");
		Reply reply = ask(60, DOMAIN + "<rows>3</rows>", "time for top N bandwidth application", "bytes");
		// The minute table (k = 1) gains application 0 with 20000. The top three become 0, video
		// and web. Mail's 130 leaves the total, which is 20000 + 5000 + 400 = 25400.
		assertBytes(reply.rows().get(0), 25400, 0, 20000, 7, 5000, 6, 400);
		Map<?, ?> breakDown = (Map<?, ?>) ((Map<?, ?>) reply.rows().get(0).get("bytes")).get("BreakDown");
		assertEquals("0", ((Map<?, ?>) breakDown.get(0)).get("name"));
	}

	/** A watched custom application that another owner keeps has no catalogue entry here: named by its code. */
	@Test
	public void watchlistTimeNamesAWatchedApplicationWithoutCatalogueEntryByItsCode() throws Exception {
		sql("insert into custom_application (id, owner, appcode, customappname) values (12, 2, 901, 'shared')",
				"insert into appprofile_custom_app (profile_id, customapp_id) values (20, 12)",
				"insert into hm_repo_app_data_hour (owner, timestamp, apmac, clientmac, application, bytes) values (1, 3600000, 'AP1', 'C1', 901, 9000)");
		Reply reply = ask(3600, DOMAIN, "watchlist time for bandwidth application", "bytes");
		// Sample 3600 reads the hour table (k = 2), so the total is 9000 + 800 + 260 = 10060. The
		// watched 901 keeps its bytes even though its catalogue row belongs to owner 2.
		assertBytes(reply.rows().get(0), 10060, 901, 9000, 6, 800, 5, 260);
		Map<?, ?> breakDown = (Map<?, ?>) ((Map<?, ?>) reply.rows().get(0).get("bytes")).get("BreakDown");
		assertEquals("901", ((Map<?, ?>) breakDown.get(901)).get("name"));
	}

	@Test
	public void watchlistSeriesAxesAskedForNoOrderTakeTheMostBytesFirst() throws Exception {
		for (String axis : new String[] { "watchlist bandwidth application by usage", "watchlist bandwidth application by clients" }) {
			Reply reply = ask(3600, SCOPED, axis, "bytes");
			// With k = 2 the values are web 800, mail 360 and crm 40.
			assertEquals(reply.xml, list(800L, 360L, 40L), column(reply, "bytes"));
		}
	}

	/** Ordered by the request instead of bytes desc; an alias the series axes do not define is left out. */
	@Test
	public void watchlistSeriesAxesFollowTheRequestOrderAndIgnoreUnknownAliases() throws Exception {
		String asc = "<orderby><name>bytes</name><sortorder>asc</sortorder></orderby>";
		for (String axis : new String[] { "watchlist bandwidth application by usage", "watchlist bandwidth application by clients" }) {
			Reply reply = ask(3600, SCOPED + asc, axis, "bytes", "nope");
			assertEquals(reply.xml, list(900, 5, 6), column(reply, "application"));
			assertEquals(list(40L, 360L, 800L), column(reply, "bytes"));
			// On these series axes an unknown alias yields no column. The plain watch-list axis
			// refuses it with code 1.
			assertNull(reply.rows().get(0).get("nope"));
		}
		assertEquals(list(3600000L, 7200000L),
				column(ask(3600, DOMAIN, "watchlist time for bandwidth application", "bytes", "nope"), "timestamp"));
	}

	@Test
	public void unknownMetricOfTheWatchlistAxisIsAnsweredWithCode1() throws Exception {
		// This calls the base one-argument ask, since this class's ask asserts code 0.
		Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>3600</sample>"
				+ DOMAIN + metrics("bytes", "nope") + "<axis>watchlist bandwidth application</axis>");
		assertEquals(1, reply.code);
		assertEquals("nope", reply.message);
	}

	@Test
	public void ownerWithoutWatchListGetsNoRows() throws Exception {
		sql("update application_profile set owner = 3");
		// Without a watch list, data is null rather than an empty row list.
		assertNull(ask(3600, DOMAIN, "watchlist bandwidth application", "bytes").data);
		assertNull(ask(3600, SCOPED, "watchlist bandwidth application by usage", "bytes", "users", "top user").data);
		assertNull(ask(3600, SCOPED, "watchlist bandwidth application by clients", "bytes", "client devices", "top user").data);
		assertNull(ask(3600, DOMAIN, "watchlist time for bandwidth application", "bytes").data);
	}

	@Test
	public void requestFiltersNarrowTheWatchedRows() throws Exception {
		Reply reply = ask(3600, DOMAIN + "<user>ann</user>", "watchlist bandwidth application", "bytes");
		assertEquals(reply.xml, list(5, 900), column(reply, "application"));
		// For ann, mail is (100 + 50) × 2 = 300 and crm is 20 × 2 = 40.
		assertEquals(list(300L, 40L), column(reply, "bytes"));
		reply = ask(3600, DOMAIN + "<ssid>guest</ssid>", "watchlist time for bandwidth application", "bytes");
		assertEquals(reply.xml, 1, reply.rows().size());
		// Guest rows lie only at 3600000: web 800 and mail 60, totalling 860.
		assertBytes(reply.rows().get(0), 860, 6, 800, 5, 60);
	}

	/** Row's bytes: the total, then application and bytes of each breakdown entry in order. */
	@SuppressWarnings("unchecked")
	static void assertBytes(Map<Object, Object> row, long total, long... appBytes) {
		Map<Object, Object> bytes = (Map<Object, Object>) row.get("bytes");
		assertEquals(total, bytes.get("original"));
		Map<Object, Object> breakDown = (Map<Object, Object>) bytes.get("BreakDown");
		List<Object> expected = new ArrayList<>(), actual = new ArrayList<>();
		for (int i = 0; i < appBytes.length; i += 2) {
			expected.add((int) appBytes[i] + "=" + appBytes[i + 1]);
		}
		// Entries are compared in the breakdown's iteration order, so the order of application
		// pairs is part of the assertion.
		for (Map.Entry<Object, Object> e : breakDown.entrySet()) {
			actual.add(e.getKey() + "=" + ((Map<Object, Object>) e.getValue()).get("bytes"));
		}
		assertEquals(expected, actual);
	}

	/** The column's value per application, by application. */
	static String by(Reply reply, String name) {
		// The TreeMap sorts by application, so the string does not depend on row order. The
		// application keys must be non-null and mutually comparable.
		Map<Object, Object> values = new TreeMap<>();
		for (Map<Object, Object> row : reply.rows()) {
			values.put(row.get("application"), row.get(name));
		}
		return values.toString();
	}

	static List<Object> list(Object... values) {
		List<Object> list = new ArrayList<>();
		for (Object v : values) {
			list.add(v);
		}
		return list;
	}
}
