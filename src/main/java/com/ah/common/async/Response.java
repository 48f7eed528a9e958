package com.ah.common.async;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reply to a request: a result code (0 = success), an optional message and the data. It travels
 * as XML in a JMS TextMessage:
 * <pre>
 * &lt;response&gt;&lt;code&gt;0&lt;/code&gt;&lt;message&gt;..&lt;/message&gt;&lt;data type="list"&gt;
 *   &lt;item type="map"&gt;&lt;entry&gt;&lt;key type="string"&gt;bytes&lt;/key&gt;&lt;value type="long"&gt;12&lt;/value&gt;&lt;/entry&gt;&lt;/item&gt;
 *   &lt;item type="null"/&gt;&lt;/data&gt;&lt;/response&gt;
 * </pre>
 * Every data node carries a type: null, string, int, long, short, byte, double, float, boolean,
 * decimal, integer (BigInteger), date (epoch ms), list (item children) or map (entry children,
 * each with a key and a value node). Other objects are written as strings.
 */
@XmlRootElement(name = "response")
@XmlType(propOrder = { "code", "message", "xml" })
@XmlAccessorType(XmlAccessType.FIELD)
public class Response<T> {

	// code of the reply that carries an exception
	private static final byte EXCEPTION = 4;

	// Built once on first use and then shared; the context is thread-safe, while a marshaller is
	// made anew on each call.
	private static JAXBContext context;

	// Transient keeps the logger out of the XML: with FIELD access JAXB binds every non-static,
	// non-transient field.
	protected transient final Logger logger = Logger.getLogger(getClass());

	/**
	 * Declared Object, not T: subclasses store other shapes here (table maps, row lists).
	 */
	@XmlTransient
	public Object data;

	@XmlElement
	private byte code;

	@XmlElement
	private String message;

	// the data as XML, only set on the copy that is marshalled
	@XmlAnyElement
	private Element xml;

	// No-argument constructor for JAXB unmarshalling.
	Response() {
	}

	public Response(byte code) {
		this.code = code;
	}

	public Response(byte code, String message) {
		this.code = code;
		this.message = message;
	}

	// The code stays 0, so a response built from data alone reports success.
	public Response(T data) {
		this.data = data;
	}

	// Leaves the data as it is.
	public void set(byte code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * This response as XML in a text message. Marshals a plain copy, so subclasses and shared
	 * constants are left as they are.
	 */
	public Message result(QueueSession queue) throws JMSException {
		// Only code and message are copied; data is XmlTransient and reaches the XML as the DOM
		// element built below.
		Response<Object> reply = new Response<Object>(code, message);
		try {
			if (data != null) {
				// A fresh document per call; the data element belongs to it and is attached to the
				// copy only.
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				reply.xml = node(document, "data", data);
			}
			StringWriter writer = new StringWriter();
			context().createMarshaller().marshal(reply, writer);
			return queue.createTextMessage(writer.toString());
		} catch (JAXBException | ParserConfigurationException e) {
			// Wrapped so callers handle one exception type; the linked exception keeps the cause.
			JMSException exception = new JMSException("Response.result(): " + e);
			exception.setLinkedException(e);
			throw exception;
		}
	}

	public static Message result(QueueSession queue, byte code) throws JMSException {
		return new Response<Object>(code).result(queue);
	}

	public static Message result(QueueSession queue, Exception exception) throws JMSException {
		// Code 4 with exception.toString(), the class name followed by the message when there is
		// one.
		return new Response<Object>(EXCEPTION, exception.toString()).result(queue);
	}

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(Response.class);
		}
		return context;
	}

	// Walks the data recursively, so it must not contain itself. A Map is checked first and
	// written as entries, never as items.
	private static Element node(Document document, String name, Object value) {
		Element element = document.createElement(name);
		if (value == null) {
			element.setAttribute("type", "null");
		} else if (value instanceof Map) {
			element.setAttribute("type", "map");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				Element pair = document.createElement("entry");
				pair.appendChild(node(document, "key", entry.getKey()));
				pair.appendChild(node(document, "value", entry.getValue()));
				element.appendChild(pair);
			}
		} else if (value instanceof Collection) {
			element.setAttribute("type", "list");
			for (Object item : (Collection<?>) value) {
				element.appendChild(node(document, "item", item));
			}
		} else if (value.getClass().isArray()) {
			element.setAttribute("type", "list");
			// Array.get boxes primitives, so an int[] {1, 2} becomes two items of type int.
			for (int i = 0; i < Array.getLength(value); i++) {
				element.appendChild(node(document, "item", Array.get(value, i)));
			}
		} else {
			element.setAttribute("type", type(value));
			// A Date is written as epoch milliseconds, e.g. new Date(1000) gives "1000".
			element.setTextContent(value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString());
		}
		return element;
	}

	private static String type(Object value) {
		if (value instanceof Integer) return "int";
		if (value instanceof Long) return "long";
		if (value instanceof Short) return "short";
		if (value instanceof Byte) return "byte";
		if (value instanceof Double) return "double";
		if (value instanceof Float) return "float";
		if (value instanceof Boolean) return "boolean";
		if (value instanceof BigDecimal) return "decimal";
		if (value instanceof BigInteger) return "integer";
		if (value instanceof Date) return "date";
		// Anything else is sent as its toString() with type string, e.g. the Character 'x' becomes
		// "x".
		return "string";
	}

	@SuppressWarnings("rawtypes")
	public static class MapJAXB extends HashMap {
		private static final long serialVersionUID = 1L;
	}

	@SuppressWarnings("rawtypes")
	public static class ListJAXB extends ArrayList {
		private static final long serialVersionUID = 1L;
	}

	@SuppressWarnings("rawtypes")
	public static class LinkedMapJAXB extends LinkedHashMap {
		private static final long serialVersionUID = 1L;
	}
}
