/*
 * Starts the worker when the web application starts. It installs the HMQuery named by the settings
 * and opens one ActiveMQ queue connection. That connection's single non-transacted,
 * auto-acknowledging session both receives report requests and sends the replies. Startup then
 * launches ExecutorStarter_V2 and runs WorkerMgr's receive on a daemon thread, fed by
 * ActiveMQResponseImpl on the same broker. On shutdown, the worker manager and executor are
 * stopped before the connection is closed.
 */
package com.ah.nms.worker.report;

import com.ah.common.schedule.C3P0DBPool;
import com.ah.nms.worker.report.rowup.calculate.WorkerMgr;
import com.ah.nms.worker.report.rowup.calculate.tranmit.ActiveMQResponseImpl;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the worker in its web application: the management server's HMQuery, the JMS consumer
 * that answers report requests through Service, the hourly rollup and the queue-fed rollup worker.
 */
public class WorkerListener implements ServletContextListener, MessageListener {

	private static Log logger = LogFactory.getLog(WorkerListener.class);

	private QueueConnection connection;
	private QueueSession session;
	private QueueSender sender;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			// Loaded by class name, so the class must have a public no-argument constructor. Any
			// failure aborts startup through the catch below.
			Axis.setHMQuery((HMQuery) Class.forName(C3P0DBPool.getProperty("hmquery.class")).newInstance());

			String broker = C3P0DBPool.getProperty("jms.url");
			connection = new ActiveMQConnectionFactory(broker).createQueueConnection();
			session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			// An unidentified producer: each send names its own destination, here the request's
			// JMSReplyTo.
			sender = session.createSender(null);
			// A JMS session delivers to its listener on one thread, one message at a time. Using
			// the session inside onMessage therefore stays on that thread.
			session.createReceiver(session.createQueue(C3P0DBPool.getProperty("jms.request.queue"))).setMessageListener(this);
			// Delivery begins only here, after the listener is attached. Requests can arrive
			// before the rollup parts below are started.
			connection.start();

			ExecutorStarter_V2.start(event.getServletContext());

			final WorkerMgr worker = WorkerMgr.getInstance();
			worker.setLogger(LogFactory.getLog(WorkerMgr.class));
			// getRealPath depends on the container serving the application from an unpacked
			// directory.
			worker.setConfigurePath(event.getServletContext().getRealPath("/WEB-INF/MetricFactory.xml"));
			ActiveMQResponseImpl.setMqAddress(broker);
			worker.setReceiveFactory(new ActiveMQResponseImpl());
			// Runs on its own thread so contextInitialized can return. As a daemon, it does not
			// keep the JVM alive.
			Thread thread = new Thread(() -> worker.receive(null), "rollup-worker");
			thread.setDaemon(true);
			thread.start();
			logger.info("Report worker started on " + broker);
		} catch (Exception e) {
			// Wrapped as unchecked so the container sees the startup failure with its cause.
			throw new IllegalStateException("Report worker failed to start", e);
		}
	}

	/** Answers one report request on its JMSReplyTo, with the request's correlation id. */
	@Override
	public void onMessage(Message request) {
		try {
			// Service builds the reply on the listener's own session; no HTTP session applies
			// here.
			Message reply = new Service().work(request, session, null);
			// The correlation id is copied so the requester can match this reply to its request.
			reply.setJMSCorrelationID(request.getJMSCorrelationID());
			sender.send(request.getJMSReplyTo(), reply);
		} catch (JMSException e) {
			logger.error("WorkerListener.onMessage()", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// The worker manager and executor are stopped first, so nothing relies on the connection
		// after it closes.
		WorkerMgr.getInstance().stop();
		ExecutorStarter_V2.stop();
		try {
			connection.close();
		} catch (JMSException e) {
			logger.error("WorkerListener.contextDestroyed()", e);
		}
	}
}
