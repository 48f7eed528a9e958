/*
 * Labels and field names for client report data, gathered in an interface so that implementing
 * classes can use them unqualified. Display labels come first, then fields read with
 * hm_repo_client_data, then labels for distinct client-device counts split by band and connection
 * type.
 */
package com.ah.nms.worker.report;

public interface ClientConstants {

	public static final String MAC = "MAC";
	public static final String OSNAME = "OS/type";
	public static final String VENDOR = "vendor";
	public static final String USERNAMES = "UserNames";
	public static final String TOTAL_DISTINCT_CLIENT_DEVICES = "total distinct client devices";
	public static final String TOTAL_DISTINCT_CLIENT_USERS = "total distinct client users";
	/**
	 * Same value as FIELD_BYTES_ALIAS. OSNAME and TOTAL_DISTINCT_CLIENT_DEVICES also equal the
	 * matching ApplicationConstants strings, so a map keyed by these values treats each pair as
	 * one key.
	 */
	public static final String TOTAL_BYTES = "bytes";
	public static final String CLIENT_BYTES = "client bytes";
	public static final String CLIENT_BPS = "total bandwidth client BPS";
	public static final String INBOUND_24_GHZ_BYTES = "inbound 2.4 GHz bytes";
	public static final String INBOUND_5_GHZ_BYTES = "inbound 5 GHz bytes";
	public static final String OUTBOUND_24_GHZ_BYTES = "outbound 2.4 GHz bytes";
	public static final String OUTBOUND_5_GHZ_BYTES = "outbound 5 GHz bytes";
	public static final String INBOUND_WIRED_BYTES = "inbound wired bytes";
	public static final String OUTBOUND_WIRED_BYTES = "outbound wired bytes";

	public static final String BASE_TABLE_NAME = "hm_repo_client_data";
	public static final String FIELD_APMAC = "apmac";
	public static final String FIELD_CLIENTMAC = "clientmac";
	public static final String FIELD_OSNAME = "osname";
	public static final String FIELD_VENDOR = "vendor";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_COLLECTPERIOD = "collectperiod";
	/**
	 * Byte-count fields in rx and tx pairs for 2.4 GHz, 5 GHz and wired, the same three groups the
	 * six inbound and outbound labels above name.
	 */
	public static final String FIELD_RX24COUNT = "rx24framebytecount";
	public static final String FIELD_TX24COUNT = "tx24framebytecount";
	public static final String FIELD_RX5COUNT = "rx5framebytecount";
	public static final String FIELD_TX5COUNT = "tx5framebytecount";
	public static final String FIELD_RXWIREDCOUNT = "rxwiredframebytecount";
	public static final String FIELD_TXWIREDCOUNT = "txwiredframebytecount";
	public static final String FIELD_BYTES_ALIAS = "bytes";
	public static final String FIELD_PROFILENAME = "userProfileName";
	public static final String FIELD_SSID = "ssid";
	public static final String FIELD_TXAIRTIME = "txAirTime";
	public static final String FIELD_RXAIRTIME = "rxAirTime";


	/**
	 * Count labels for distinct client devices: an overall sum, then one for each band and one
	 * each for wireless and wired.
	 */
	public static final String TOTAL_DISTINCT_CLIENT_DEVICES_SUM = "total distinct sum client devices";
	public static final String TOTAL_DISTINCT_CLIENT_DEVICES_2_4_G = "total distinct 2.4 GHz client devices";
	public static final String TOTAL_DISTINCT_CLIENT_DEVICES_5_G = "total distinct 5 GHz client devices";
	public static final String TOTAL_DISTINCT_CLIENT_DEVICES_WIRELESS = "total distinct wireless client devices";
	public static final String TOTAL_DISTINCT_CLIENT_DEVICES_WIRED = "total distinct wired client devices";

}
