/*
 * Contract for a grouping in a report query: the group-by expression plus optional extra tables
 * and join text.
 */
package com.ah.nms.worker.report.groupby;

public interface IGroupBy {
	
	/**
	 * Codes 116 to 127 use the same numbers as the matching IBreakdownConstants codes.
	 */
	public static final int SSID_GROUP_BY = 127;
	public static final int USERPROFILE_GROUP_BY = 126;
	public static final int PORT_GROUP_BY = 125;
	public static final int DEVICE_GROUP_BY = 124;
	public static final int TAG3_GROUP_BY = 123;
	public static final int TAG2_GROUP_BY = 122;
	public static final int TAG1_GROUP_BY = 121;
	public static final int DEVICEMODEL_GROUP_BY = 120;
	public static final int DEVICETYPE_GROUP_BY = 119;
	public static final int NETWORKPOLICY_GROUP_BY = 118;
	public static final int SPECIAL_GROUP_BY = 117;
	public static final int OS_GROUP_BY = 116;

	public String groupBy();
	
	public String tables();
	
	public String join();

}
