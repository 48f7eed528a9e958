package com.ah.nms.service.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Sort of a report: the metric alias and the raw SQL direction (e.g. " desc ").
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OrderBy {

	private String name;
	/**
	 * Used as given, e.g. " desc "; toString then gives "bytes  desc ".
	 */
	private String sortorder;

	/**
	 * No-argument constructor for JAXB.
	 */
	public OrderBy() {
	}

	public OrderBy(String name, String sortorder) {
		this.name = name;
		this.sortorder = sortorder;
	}

	public String getName() {
		return name;
	}

	public String getSortorder() {
		return sortorder;
	}

	@Override
	public String toString() {
		return name + " " + sortorder;
	}
}
