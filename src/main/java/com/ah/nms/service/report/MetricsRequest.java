package com.ah.nms.service.report;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Request naming its metrics: alias to breakdown code (null or 0 = no breakdown). A null map
 * lets the axis use its default metrics.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MetricsRequest extends Request {

	private Map<String, Byte> metrics;
	private OrderBy orderby;

	/**
	 * The live map: callers change it in place.
	 */
	public Map<String, Byte> getMetrics() {
		// Null when the request named no metrics.
		return metrics;
	}

	public void setMetrics(Map<String, Byte> metrics) {
		this.metrics = metrics;
	}

	public OrderBy getOrderby() {
		return orderby;
	}

	public void setOrderby(OrderBy orderby) {
		this.orderby = orderby;
	}

	/**
	 * The copy has its own metrics map, so clearing or filling it leaves this request unchanged.
	 */
	@Override
	public Object clone() {
		// Request.clone already gave the copy its own condition list.
		MetricsRequest copy = (MetricsRequest) super.clone();
		if (metrics != null) {
			// LinkedHashMap keeps the iteration order of the original map.
			copy.metrics = new LinkedHashMap<String, Byte>(metrics);
		}
		return copy;
	}

	@Override
	public String toString() {
		return super.toString() + ", metrics=" + metrics + ", orderby=" + orderby;
	}
}
