/*
 * Holds constant label strings for metric groups: device ports with errors, bandwidth-consuming OS
 * or type, bandwidth-consuming vendor and audited operations, plus a time key.
 */
package com.ah.nms.worker.report.rowup.calculate;

public class RepoConfigure {
	public static final String NETWORK_DEVICE_W_ERRORS = "network device (port) w/ errors";
	public static final String BANDWIDTH_COMSUMING_OS = "bandwidth consuming OS/type";
	public static final String BANDWIDTH_COMSUMING_VENDER = "bandwidth consuming vendor";
	
	public static final String AUDITED_OPERATION = "audited operation";
	
	public static final String TIME_FOR_NETWORK_OVERTIME = "time";
	

}
