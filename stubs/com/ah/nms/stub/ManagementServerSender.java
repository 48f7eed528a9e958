// Stand-in for the management server's request side, which is not rebuilt here: sends a report
// request XML file to the worker's request queue and prints the reply XML, or sends a GroupInfo
// rollup job to the queue that ActiveMQResponseImpl reads ("my-queue").
package com.ah.nms.stub;

import com.ah.common.schedule.C3P0DBPool;
import com.ah.common.schedule.GroupInfo;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ManagementServerSender {

	/**
	 * request FILE.xml | job GROUP GRANULARITY DOMAIN START_MS;
	 * the broker is -Dsender.url (default tcp://localhost:61616).
	 */
	public static void main(String[] args) throws Exception {
		Connection connection = new ActiveMQConnectionFactory(System.getProperty("sender.url", "tcp://localhost:61616")).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			if ("request".equals(args[0])) {
				TemporaryQueue replies = session.createTemporaryQueue();
				TextMessage request = session.createTextMessage(new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"));
				request.setJMSReplyTo(replies);
				request.setJMSCorrelationID(String.valueOf(System.nanoTime()));
				session.createProducer(session.createQueue(C3P0DBPool.getProperty("jms.request.queue"))).send(request);
				Message reply = session.createConsumer(replies).receive(60000);
				System.out.println(reply == null ? "no reply in 60 s" : ((TextMessage) reply).getText());
			} else {
				GroupInfo job = new GroupInfo();
				job.setMetricGroup(args[1]);
				job.setGranularity(Integer.parseInt(args[2]));
				job.setDamainID(Integer.parseInt(args[3]));
				job.setStartTime(Long.parseLong(args[4]));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(job);
				}
				BytesMessage message = session.createBytesMessage();
				message.writeBytes(bytes.toByteArray());
				session.createProducer(session.createQueue("my-queue")).send(message);
				System.out.println("sent " + job);
			}
		} finally {
			connection.close();
		}
	}
}
