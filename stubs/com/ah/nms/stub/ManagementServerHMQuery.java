// Stand-in for the management server's HMQuery, which is not rebuilt here. executeQuery runs its
// SQL on the worker's database; the lookups answer from the small tables below.
package com.ah.nms.stub;

import com.ah.common.schedule.DataBaseUtil;
import com.ah.nms.worker.report.HMQuery;
import com.ah.nms.worker.report.SystemInfoProvider;
import com.ah.nms.worker.report.axis.by.top.LoginListAxis;
import com.ah.nms.worker.report.axis.by.top.SystemInfoAxis;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagementServerHMQuery implements HMQuery {

	private static final Map<String, String> VENDORS = new HashMap<>();
	static {
		VENDORS.put("001B63", "Apple");
		VENDORS.put("3C5AB4", "Google");
		VENDORS.put("001599", "Samsung");
		VENDORS.put("0050F2", "Microsoft");
	}
	private static final String[] RADIO_MODES = { "11a", "11b", "11g", "11na", "11ng", "11ac", "Ethernet" };
	private static final String[] SEVERITIES = { "", "info", "minor", "major", "critical" };
	private static final String[] AUDIT_RESULTS = { "successful", "failed", "in progress" };
	private static final String[] AUTH_METHODS = { "open", "WEP", "WPA-PSK", "WPA2-PSK", "802.1X", "MAC" };

	@Override
	public List<?> executeQuery(String sql) {
		List<Object> rows = new ArrayList<>();
		for (Object row : DataBaseUtil.executeQuery(sql)) {
			Object[] columns = (Object[]) row;
			rows.add(columns.length == 1 ? columns[0] : columns);
		}
		return rows;
	}

	@Override
	public SystemInfoProvider getSystemInfoProvider() {
		return (timestamp, params) -> {
			Map<String, Object> info = new HashMap<>();
			try {
				info.put(SystemInfoAxis.HM_HOSTNAME, InetAddress.getLocalHost().getHostName());
			} catch (Exception e) {
				info.put(SystemInfoAxis.HM_HOSTNAME, "localhost");
			}
			info.put(SystemInfoAxis.HM_UP, ManagementFactory.getRuntimeMXBean().getUptime());
			info.keySet().retainAll(params.keySet());
			return info;
		};
	}

	@Override
	public String getVendorByMac(String macAddress) {
		String vendor = VENDORS.get(macAddress.toUpperCase());
		return vendor == null ? "Unknown" : vendor;
	}

	@Override
	public String getClientMacPtlString(byte protocolType) {
		return lookup(RADIO_MODES, protocolType);
	}

	@Override
	public String getSeverityString(int severity) {
		return lookup(SEVERITIES, severity);
	}

	@Override
	public List<Map> getActiveUsers() {
		Map<String, Object> user = new HashMap<>();
		user.put(LoginListAxis.USERNAME, System.getProperty("user.name"));
		user.put(LoginListAxis.IP, "127.0.0.1");
		user.put(LoginListAxis.TIME, ManagementFactory.getRuntimeMXBean().getStartTime());
		user.put(LoginListAxis.SECONDS, ManagementFactory.getRuntimeMXBean().getUptime() / 1000);
		List<Map> users = new ArrayList<>();
		users.add(user);
		return users;
	}

	@Override
	public String getLatestAuditString(int index) {
		return lookup(AUDIT_RESULTS, index);
	}

	@Override
	public String getClientAuthMethodString(byte authMethod) {
		return lookup(AUTH_METHODS, authMethod);
	}

	@Override
	public String getOSName(long osId, String osVersion) {
		return osVersion == null || osVersion.isEmpty() ? "Unknown" : osVersion;
	}

	/** Ten minutes, the upload time that the rollup delay is planned for. */
	@Override
	public long getAPUploadDataTimeMiliSeconds() {
		return 10 * 60 * 1000L;
	}

	private static String lookup(String[] table, int index) {
		return index >= 0 && index < table.length ? table[index] : String.valueOf(index);
	}
}
