package com.ah.nms.service.report;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A report request as it travels in a JMS message (XML root element "data"): the axis to ask and
 * an optional request id.
 */
@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
public class Data extends MetricsRequest {

	private static JAXBContext context;

	/**
	 * No setters: axis and requestId are filled only by unmarshalling the fields.
	 */
	private String axis;
	private String requestId;

	/**
	 * Built once and shared. Binding Data also binds its superclasses MetricsRequest and Request.
	 */
	public static synchronized JAXBContext contextJAXB() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(Data.class);
		}
		return context;
	}

	public String getAxis() {
		return axis;
	}

	public String getRequestId() {
		return requestId;
	}

	@Override
	public String toString() {
		return "axis=" + axis + ", requestId=" + requestId + ", " + super.toString();
	}
}
