/*
 * Sends report requests through ask and checks the reply code and rows. An unknown axis is
 * answered with code 1. The client list sums each client's bytes over hours and applications
 * within domain 1, and adds the client's host name and OS.
 */
package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class ServiceTest extends ReportTestBase {

	static final String DOMAIN_CONDITION = "com.ah.nms.worker.report.refactor.condition.DomainCondition";
	/**
	 * Both axis tests in this package and WorkerListenerTest reuse this condition to limit rows to
	 * the request's domain.
	 */
	static final String DOMAIN = "<condition>" + DOMAIN_CONDITION + "</condition>";

	@Test
	public void unknownAxisIsAnsweredWithCode1() throws Exception {
		assertEquals(1, ask("<axis>no such axis</axis>").code);
	}

	@Test
	public void clientListSumsEachClientsBytes() throws Exception {
		// The owner 2 row for C1 lies outside domain 1, and its 999 must not reach C1's sum.
		sql("insert into hm_repo_app_data_hour (owner, timestamp, apmac, clientmac, application, bytes) values "
				+ "(1, 3600000, 'AP1', 'C1', 5, 100), (1, 7200000, 'AP1', 'C1', 6, 50), (1, 3600000, 'AP1', 'C2', 5, 70), "
				+ "(2, 3600000, 'AP1', 'C1', 5, 999)",
				"insert into client_device_info (owner, mac, hostname, os_type) values (1, 'C1', 'laptop', 'Linux')");
		Reply reply = ask("<domain>1</domain><startTime>0</startTime><endTime>10800000</endTime><sample>3600</sample>"
				+ DOMAIN + metrics("bytes") + "<axis>client list</axis>");
		assertEquals(reply.xml, 0, reply.code);
		assertEquals(reply.xml, 2, reply.rows().size());
		Map<Object, Object> c1 = row(reply, "clientmac", "C1");
		// 150 is C1's 100 at the first hour plus 50 at the second, from applications 5 and 6.
		assertEquals(150L, c1.get("bytes"));
		assertEquals("laptop", c1.get("client host name"));
		assertEquals("Linux", c1.get("OS/type"));
		assertEquals(70L, row(reply, "clientmac", "C2").get("bytes"));
	}
}
