/*
 * Supplies a system-information map for a timestamp, given byte-valued parameters.
 */
package com.ah.nms.worker.report;

import java.util.Map;

public interface SystemInfoProvider {
	public Map getSystemInfo(long timestamp, Map<String, Byte> params);
}
