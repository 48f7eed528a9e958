/*
 * Lists the access points a client used for application traffic, reading HM_REPO_APP_DATA grouped
 * by AP MAC. Each row carries the AP MAC and the latest timestamp as its association time.
 * convertData then adds a location from the AP's map name, falling back to the home map, and a
 * device name from a hostname lookup, falling back to the MAC. The filters come from the request,
 * including the client MAC.
 */
package com.ah.nms.worker.report.axis.app.client.drilldown;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;
import com.ah.nms.worker.report.axis.list.DeviceAssociationListAxis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceAssociationList_AppDataAxis extends
		DeviceAssociationListAxis implements ApplicationConstants {

	private static final MetricTable[] CLIENT_DATA = MetricTable.tables("HM_REPO_APP_DATA");
	public static final String NAME = "device association list for client by app";
	public static final String DEVICE_NAME = "device name";
	public static final String DEVICE_MAC = "device mac";
	public static final String DEVICE_LOCATION = "device location";
	public static final String ASSOCIATION_TIME = "association time";

	@Override
	public String getAxisName() {
		return NAME;
	}

	// doubles single quotes so a filter value stays inside its SQL string literal
	private static String escapeQuotes(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * get the devices information.
	 */
	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {
			@Override
			public String getHourTableInfo(long owner, String tableName,
					long startTime, long endTime) {
				// Delegates to AbstractAIAxis through the static helper at the end of this class.
				return DeviceAssociationList_AppDataAxis.getAxisHourTableInfo(
						owner, tableName, startTime, endTime);
			}

			@Override
			protected void convertData(Request request, List<Map> response,
					Connection connection) throws Exception {

				// A null or empty result has nothing to enrich.
				if (response == null || response.size() <= 0) {
					return;
				}

				// A failure in the location lookup is printed and ignored. Rows not yet reached
				// keep no device location, and names are still filled below.
				try {
					Map<String, Map<String, String>> mapAP = Utils.getAPInfo(connection, response, DEVICE_MAC);
					String homeMapName = Utils.getHomeMapname(connection, request);
					
					for (Map map : response) {
						String location = null;
						String apMac = (String) map.get(DEVICE_MAC);
						Map<String, String> apInfo = mapAP.get(apMac);
						if (apInfo != null) {
							location = apInfo.get("mapName");
							// Stored even when the AP info has no mapName entry, in which case the
							// location is null.
							map.put(DEVICE_LOCATION, location);
						} else {
							// An AP with no info takes the home map name.
							map.put(DEVICE_LOCATION, homeMapName);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// This lookup sits outside the try block, so an exception here propagates out of
				// convertData.
				Map<String, String> mapAP = Utils.getMacHostname(connection,
						response, DEVICE_MAC);

				if (response != null) {
					for (Map map : response) {
						String apMac = (String) map.get(DEVICE_MAC);
						String apName = mapAP.get(apMac);
						// An AP with no known host name shows its MAC.
						if (apName == null) {
							apName = apMac;
						}
						map.put(DEVICE_NAME, apName);
						// The name is written both under "device name" and under the axis name
						// key.
						map.put(DeviceAssociationList_AppDataAxis.this
								.getAxisName(), apName);
					}
				}
			}

			@Override
			protected void orderby() {
				// Orders by AP MAC descending, not by time.
				sql.append(" order by apmac desc ");
			}

			@Override
			protected List<String> groupByFields(MetricTable metric) {
				List<String> al = new ArrayList<String>();
				al.add("apmac");
				return al;
			}

			@Override
			protected String getExtraWhere(Connection connection,
					Request request, MetricTable metric) throws Exception {
				String where = "";
				// A user profile takes precedence, and the SSID is used only when no profile is
				// set.
				if (request.getUserProfile() != null) {
					where += " and " + "userProfileName" + "='"
							+ escapeQuotes(request.getUserProfile()) + "' ";
				} else if (request.getSsid() != null) {
					where += " and " + "ssid" + "='" + escapeQuotes(request.getSsid()) + "' ";
				}

				if (request.existApplication()) {
					where += " and " + "application" + "='"
							+ escapeQuotes(request.getApplication()) + "' ";
				}

				// Any non-null user, even an empty one, adds a username clause.
				if (request.getUser() != null) {
					where += " and " + "username" + "='" + escapeQuotes(request.getUser())
							+ "' ";
				}

				// Restricts the rows to the associations of the one client under detail.
				if (request.getClientDeviceMAC() != null) {
					where += " and " + "clientmac" + "='"
							+ escapeQuotes(request.getClientDeviceMAC()) + "' ";
				}

				return where;
			}

		};
	}

	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	@Override
	protected Map<?, MetricMapping> metrics() {
		// Built once and then reused. The device location entry reads apmac, and convertData
		// overwrites that value.
		if (METRICs.isEmpty()) {
			METRICs.put(DEVICE_MAC, new MetricMapping("apmac", "apmac", false,
					null, false, CLIENT_DATA));
			METRICs.put(DEVICE_LOCATION, new MetricMapping("apmac", "apmac",
					false, null, false, CLIENT_DATA));
			// max(timestamp) over each AP group gives the most recent record time for that AP.
			METRICs.put(ASSOCIATION_TIME, new MetricMapping("max(timestamp)",
					false, null, false, CLIENT_DATA));
		}
		return METRICs;
	}

	public static String getAxisHourTableInfo(long owner, String tableName,
			long startTime, long endTime) {
		return AbstractAIAxis.getHourTableInfo(owner, tableName,
				startTime, endTime);
	}

}
