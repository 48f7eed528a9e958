package com.ah.nms.service.report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Scope of a report request: tenant, time window, sample, paging and filters. Times are epoch
 * milliseconds, the sample is in seconds; a null filter means none.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Request implements Cloneable {

	// text form of a time for TIMESTAMP WITH TIME ZONE parameters (SimpleDateFormat: not thread-safe)
	public static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

	/**
	 * Boxed types stay null when their element is absent; rows, row and apNumber are int and
	 * default to 0.
	 */
	private Long domain;
	private Long startTime;
	private Long endTime;
	private Integer sample;
	private int rows;
	private int row;
	private Integer groupBy;
	private String ssid;
	private String userProfile;
	private String user;
	private Integer application;
	private String clientDeviceMAC;
	private Long topology;
	private Long networkPolicy;
	private String mac;
	private String port;
	private String deviceModel;
	private String deviceType;
	private String tag1;
	private String tag2;
	private String tag3;
	private int apNumber;
	/**
	 * Each condition element adds one entry; starting with an empty list keeps a fresh request's
	 * conditions non-null.
	 */
	@XmlElement(name = "condition")
	private List<String> conditions = new ArrayList<String>();

	public Long getDomain() {
		return domain;
	}

	public Long getStartTime() {
		return startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public Integer getSample() {
		return sample;
	}

	public int getRows() {
		return rows;
	}

	public int getRow() {
		return row;
	}

	public Integer getGroupBy() {
		return groupBy;
	}

	public String getSsid() {
		return ssid;
	}

	public String getUserProfile() {
		return userProfile;
	}

	public String getUser() {
		return user;
	}

	public boolean existApplication() {
		return application != null;
	}

	public Integer getApplication() {
		return application;
	}

	public String getClientDeviceMAC() {
		return clientDeviceMAC;
	}

	public Long getTopology() {
		return topology;
	}

	public Long getNetworkPolicy() {
		return networkPolicy;
	}

	public String getMac() {
		return mac;
	}

	public String getPort() {
		return port;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getTag1() {
		return tag1;
	}

	public String getTag2() {
		return tag2;
	}

	public String getTag3() {
		return tag3;
	}

	public int getAPNumber() {
		return apNumber;
	}

	/**
	 * Class names of the refactor.condition parts to apply, never null.
	 */
	public List<String> getConditions() {
		return conditions;
	}

	/**
	 * Sets each property whose key ("START_TIME", "END_TIME", "SAMPLE", "ROWS") is present; numbers
	 * may be any Number, absent keys leave the property unchanged.
	 */
	public void setRequest(Map<String, Object> values) {
		// Keys other than the four are ignored. A null value sets the time or sample to null.
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			switch (entry.getKey()) {
			case "START_TIME": startTime = toLong(value); break;
			case "END_TIME": endTime = toLong(value); break;
			case "SAMPLE": sample = toInteger(value); break;
			// rows is an int, so a null ROWS throws NullPointerException on unboxing. Numbers are
			// truncated, e.g. 2.7 gives 2, and a value that is not a Number throws
			// ClassCastException.
			case "ROWS": rows = toInteger(value); break;
			}
		}
	}

	static Long toLong(Object value) {
		return null == value ? null : ((Number) value).longValue();
	}

	static Integer toInteger(Object value) {
		return null == value ? null : ((Number) value).intValue();
	}

	/**
	 * Keeps the runtime class; the copy has its own condition list.
	 */
	@Override
	public Object clone() {
		try {
			// The shallow copy shares the Strings and boxed numbers, which are immutable, so only
			// the list needs its own copy.
			Request copy = (Request) super.clone();
			copy.conditions = new ArrayList<String>(conditions);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since Request implements Cloneable.
			throw new InternalError(e);
		}
	}

	@Override
	public String toString() {
		return "domain=" + domain + ", startTime=" + startTime + ", endTime=" + endTime + ", sample=" + sample
				+ ", rows=" + rows + ", row=" + row + ", groupBy=" + groupBy + ", ssid=" + ssid
				+ ", userProfile=" + userProfile + ", user=" + user + ", application=" + application
				+ ", clientDeviceMAC=" + clientDeviceMAC + ", topology=" + topology + ", networkPolicy="
				+ networkPolicy + ", mac=" + mac + ", port=" + port + ", deviceModel=" + deviceModel
				+ ", deviceType=" + deviceType + ", tags=" + tag1 + "/" + tag2 + "/" + tag3 + ", APNumber="
				+ apNumber + ", conditions=" + conditions;
	}
}
