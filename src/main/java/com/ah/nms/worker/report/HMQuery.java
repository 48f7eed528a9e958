/*
 * Query interface for the management system: it runs raw queries, turns codes such as protocol,
 * severity, auth method and OS id into display strings, and returns active users, audit entries
 * and the AP upload time.
 */
package com.ah.nms.worker.report;

import java.util.List;
import java.util.Map;

public interface HMQuery
{
	public static final String USER_CONTEXT	= "userContext";

	public List<?> executeQuery(String s);
	
	public SystemInfoProvider getSystemInfoProvider();
	
	public String getVendorByMac(String macAddress);

	public String getClientMacPtlString(byte protocolType);
	
	public String getSeverityString(int severity);
	
	public List<Map> getActiveUsers();
	
	public String getLatestAuditString(int index);
	
	public String getClientAuthMethodString(byte authMethod);
	
	public String getOSName(long osId, String osVersion);
	
	/**
	 * ExecutorStarter_V2 adds this value, in milliseconds, to its rollup delay.
	 */
	public long getAPUploadDataTimeMiliSeconds();
}
