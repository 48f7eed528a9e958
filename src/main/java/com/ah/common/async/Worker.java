package com.ah.common.async;

import com.ah.nms.worker.report.SessionHTTP;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSession;

/**
 * Answers one request message with a reply message built on the given session.
 */
public interface Worker {

	/**
	 * sessionHTTP may be null, as it is for requests that arrive over JMS.
	 */
	Message work(Message message, QueueSession queue, SessionHTTP sessionHTTP) throws JMSException;
}
