package com.ah.common.util.network;

import java.io.StringReader;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * XML over JMS.
 */
public class MessageService {

	/**
	 * The object held as XML in the body of a text message. DTDs (and so external entities) are
	 * refused.
	 */
	public static Object unmarshal(JAXBContext context, Message message) throws JMSException, JAXBException, XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		// With DTDs refused, the message text cannot declare or pull in entities.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		// The message must be a TextMessage, or the cast throws ClassCastException; an
		// unmarshaller is created per call.
		return context.createUnmarshaller().unmarshal(
				factory.createXMLStreamReader(new StringReader(((TextMessage) message).getText())));
	}
}
