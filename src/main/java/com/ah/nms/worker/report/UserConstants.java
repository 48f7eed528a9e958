/*
 * Groups string constants for client report data: short keys, maximum-concurrent-client labels by
 * band and medium, and field names.
 */
package com.ah.nms.worker.report;

public interface UserConstants {
	public final static String MAC = "MAC";

	public final static String PROFILE = "profile";

	public final static String SSID = "ssid";

	public final static String TIMESTAMP = "timestamp";

	public final static String TOPOLOGY = "topology";

	public final static String MAX_COCURRENT_CLIENT_TOTAL_COUNT = "maximum concurrent client devices";

	public final static String MAX_COCURRENT_CLIENT_WIRELESS_COUNT = "maximum concurrent client devices wireless";

	public final static String MAX_COCURRENT_CLIENT_24G_COUNT = "maximum concurrent client devices 2.4 GHz";

	public final static String MAX_COCURRENT_CLIENT_5G_COUNT = "maximum concurrent client devices 5 GHz";

	public final static String MAX_COCURRENT_CLIENT_WIRED_COUNT = "maximum concurrent client devices wired";

	public final static String FIELD_PROFILENAME = "userProfileName";

	/**
	 * FIELD_SSID has the same value "ssid" as SSID, and FIELD_TIMESTAMP has the same value as
	 * TIMESTAMP, so either constant in each pair yields the same string key.
	 */
	public final static String FIELD_SSID = "ssid";

	public final static String FIELD_APMAC = "apmac";

	public final static String FIELD_TIMESTAMP = "timestamp";

}
