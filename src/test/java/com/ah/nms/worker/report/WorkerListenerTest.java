/*
 * Runs the report worker end to end over JMS. An in-VM ActiveMQ broker is used, and the
 * WorkerListener is started the way the web application starts it. A request goes onto the
 * report.request queue, and its answer must come back on the reply-to queue with the same
 * correlation ID and the summed client row.
 */
package com.ah.nms.worker.report;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class WorkerListenerTest extends ReportTestBase {

	/** The web application's context: real paths under src/main/webapp. */
	static ServletContextEvent webapp() {
		// Only getRealPath is answered, with src/main/webapp plus the given path; every other
		// ServletContext method returns null.
		return new ServletContextEvent((ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> "getRealPath".equals(method.getName()) ? "src/main/webapp" + args[0] : null));
	}

	@Test
	public void requestThroughTheBrokerIsAnsweredOnItsReplyQueue() throws Exception {
		String broker = "vm://listener?broker.persistent=false&broker.useJmx=false";
		System.setProperty("jms.url", broker);
		sql("insert into hm_repo_app_data_hour (owner, timestamp, apmac, clientmac, application, bytes) "
				+ "values (1, 3600000, 'AP1', 'C1', 5, 100), (1, 3600000, 'AP1', 'C1', 6, 20)");
		WorkerListener listener = new WorkerListener();
		listener.contextInitialized(webapp());
		Connection connection = new ActiveMQConnectionFactory(broker).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TemporaryQueue replies = session.createTemporaryQueue();
			TextMessage request = session.createTextMessage("<data><domain>1</domain><startTime>0</startTime>"
					+ "<endTime>7200000</endTime><sample>3600</sample><condition>" + ServiceTest.DOMAIN_CONDITION
					+ "</condition>" + metrics("bytes") + "<axis>client list</axis></data>");
			request.setJMSReplyTo(replies);
			request.setJMSCorrelationID("r1");
			session.createProducer(session.createQueue("report.request")).send(request);
			Message reply = session.createConsumer(replies).receive(20000);
			assertEquals("r1", reply.getJMSCorrelationID());
			// 120 is C1's 100 and 20 from applications 5 and 6.
			assertEquals(120L, row(new Reply(((TextMessage) reply).getText()), "clientmac", "C1").get("bytes"));
		} finally {
			connection.close();
			// contextDestroyed runs in finally, so the listener stops even when an assertion
			// fails.
			listener.contextDestroyed(webapp());
		}
	}
}
