/*
 * Byte codes for breakdown kinds, dispatched in BreakdownFactory; 116 to 127 match the IGroupBy
 * numbers, and 115 exists only here.
 */
package com.ah.nms.worker.report.refactor.breakdown;

public interface IBreakdownConstants {
	
	public static final byte SSID_BREAKDOWN = 127;
	public static final byte USERPROFILE_BREAKDOWN = 126;
	public static final byte PORT_BREAKDOWN = 125;
	public static final byte DEVICE_BREAKDOWN = 124;
    public static final byte TAG3_BREAKDOWN = 123;
    public static final byte TAG2_BREAKDOWN = 122;
    public static final byte TAG1_BREAKDOWN = 121;
    public static final byte DEVICEMODEL_BREAKDOWN = 120;
    public static final byte DEVICETYPE_BREAKDOWN = 119;
    public static final byte NETWORKPOLICY_BREAKDOWN = 118;
    public static final byte SPECIAL_BREAKDOWN = 117;
    public static final byte OS_BREAKDOWN = 116;
    /**
     * Any other byte value falls to BreakdownFactory's topology branch.
     */
    public static final byte APPLICATION_BREAKDOWN = 115;
}
