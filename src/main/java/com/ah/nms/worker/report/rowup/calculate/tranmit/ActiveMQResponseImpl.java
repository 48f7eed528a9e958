/*
 * Receives GroupInfo objects from the ActiveMQ queue "my-queue" at the broker address in the
 * static mqAddress, and runs each one synchronously through the inherited executeDBQuery.
 * getGroupInfo creates the connection, the transacted session and the consumer on first use
 * through getQueueSession. setMqAddress must therefore be called before the first getGroupInfo.
 * Each message body is read as raw bytes and deserialized through a class filter. stop closes the
 * connection, which ends a blocked receive.
 */
package com.ah.nms.worker.report.rowup.calculate.tranmit;

import com.ah.common.schedule.GroupInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Constructor;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMQResponseImpl extends BasicReponse {
	/**
	 * Static, so every instance connects to the same broker address.
	 */
	private static String mqAddress;
	private Session session = null;
	private Destination destination = null;
	private MessageConsumer consumer = null;
	private Connection connection = null;

	public ConnectionFactory getConnectionFactory(String url) {
		return new ActiveMQConnectionFactory(url);
	}

	/**
	 * Finds the public constructor whose parameter types exactly match the runtime classes of
	 * args. A constructor declared with an interface, superclass or primitive parameter is
	 * therefore not found, and getConstructor throws NoSuchMethodException. A null element in args
	 * throws NullPointerException.
	 */
	public static Object newInstance(String className, Object[] args)throws Exception {
		Class newoneClass = Class.forName(className);
		// 得到构造方法的参数类型
		Class[] argsClass = new Class[args.length];

		for (int i = 0, j = args.length; i < j; i++) {
			argsClass[i] = args[i].getClass();
		}
		Constructor cons = newoneClass.getConstructor(argsClass);
		return cons.newInstance(args);
	}

	/**
	 * Returns the cached session if one exists. On a JMSException it prints the error and returns
	 * null, leaving the consumer unset.
	 */
	private Session getQueueSession() {
		if (session != null) {
			return session;
		}
		ConnectionFactory connectionFactory = getConnectionFactory(mqAddress);
		try {
			connection = connectionFactory.createConnection();
			connection.start();
			// Boolean.TRUE makes the session transacted, so the acknowledge mode is ignored and
			// receipt is confirmed only by the commit in getGroupInfo.
			session = connection.createSession(Boolean.TRUE,
					Session.AUTO_ACKNOWLEDGE);
			// Create the destination Queue
			destination = session.createQueue("my-queue");
			consumer = session.createConsumer(destination);
		} catch (JMSException e) {
			e.printStackTrace();
			session = null;
		}
		return session;
	}

	@Override
	public Object executeGroupInfo(GroupInfo info) {
		executeDBQuery(info);
		return null;
	}

	@Override
	public GroupInfo getGroupInfo() {
		GroupInfo groupInfo = null;
		try {
			if (consumer == null) {
				getQueueSession();
			}
			ByteArrayInputStream bis = null;
			ObjectInputStream ois = null;

			// receive() has no timeout and blocks until a message arrives or the connection is
			// closed.
			BytesMessage message = (BytesMessage) consumer.receive();
			// The commit happens before the body is parsed, so a message that later fails to
			// deserialize is not redelivered.
			session.commit();

			// The long body length is cast to int and the bytes are copied one at a time into the
			// buffer.
			int byteslength = (int) message.getBodyLength();
			byte[] msg = new byte[byteslength];
			for (int i = 0; i < byteslength; i++) {
				msg[i] = message.readByte();
			}

			bis = new ByteArrayInputStream(msg);
			ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// For array types, the check looks at the innermost component type. Only
					// primitives, classes in java.* packages, and GroupInfo or its subclasses
					// resolve. Any other class raises InvalidClassException, which the IOException
					// handler below catches, and the method then returns null.
					Class<?> cls = super.resolveClass(desc);
					Class<?> base = cls;
					while (base.isArray()) {
						base = base.getComponentType();
					}
					if (base.isPrimitive() || base.getName().startsWith("java.")
							|| GroupInfo.class.isAssignableFrom(base)) {
						return cls;
					}
					throw new InvalidClassException(desc.getName(),
							"class not expected in group info message");
				}
			};
			groupInfo = (GroupInfo) ois.readObject();
			System.out.println("receive <<< : " + groupInfo.toString());

			ois.close();
			bis.close();
		} catch (JMSException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// null when any caught exception occurred.
		return groupInfo;
	}

	public static String getMqAddress() {
		return mqAddress;
	}

	public static void setMqAddress(String mqAddress) {
		ActiveMQResponseImpl.mqAddress = mqAddress;
	}

	/**
	 * Closes the connection, so a receive blocked in getGroupInfo returns and the loop can end.
	 */
	@Override
	public void stop() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	
}
