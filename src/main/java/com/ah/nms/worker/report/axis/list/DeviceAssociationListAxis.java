/*
 * Builds a client's per-device association list from HM_REPO_CLIENT_DATA: one row per device MAC,
 * with the latest timestamp as the association time. An anonymous MetricsTop groups by apmac and
 * orders by apmac descending. It also takes the hour table from the client-data helper and appends
 * request filters to the WHERE clause. After the query, convertData fills each row's location from
 * the device's map name, or from the home map when the device is unknown. It then sets the device
 * name, falling back to the MAC, and uses that name as the row label.
 */
package com.ah.nms.worker.report.axis.list;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.time.NetworkDevicesBasicTimeAxis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * show device association for client.
 */
public class DeviceAssociationListAxis extends Axis implements ApplicationConstants {

    private static final MetricTable[] CLIENT_DATA = MetricTable.tables("HM_REPO_CLIENT_DATA");

    public static final String NAME = "device association list for client";

    public static final String DEVICE_NAME = "device name";

    public static final String DEVICE_MAC = "device mac";

    public static final String DEVICE_LOCATION = "device location";

    public static final String ASSOCIATION_TIME = "association time";

    public String getAxisName() {
        return NAME;
    }

    /**
     * Filled on the first metrics() call and reused by this instance afterwards.
     */
    Map<Object, MetricMapping> METRICs = new HashMap<>();

    public DeviceAssociationListAxis() {
        super();
    }

    @Override
    protected Metrics metrics(Request request) {
        return new MetricsTop() {

            @Override
            public String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
                return DeviceAssociationListAxis.getAxisHourTableInfo(owner, tableName, startTime, endTime);
            }

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			protected void convertData(Request request,
					List<Map> response, Connection cnn)
					throws Exception {
				// A null or empty response returns before any lookup runs.
				if(response==null || response.size()<=0){
				    return;
				}

				// Location lookup failures are printed and swallowed, so rows may lack a device
				// location but still get names in the loop below.
				try {
					Map<String, Map<String, String>> mapAP = Utils
							.getAPInfo(cnn, response, DEVICE_MAC);
					String homeMapName = Utils
							.getHomeMapname(cnn, request);
					for (Map map : response) {
					    String location = null;
						String apMac = (String) map.get(DEVICE_MAC);
						Map<String, String> apInfo = mapAP.get(apMac);
						if (apInfo != null) {
							// Devices known to getAPInfo take their mapName entry, which may be
							// null. Unknown devices take the request's home map name instead.
							location = apInfo.get("mapName");
							map.put(DEVICE_LOCATION, location);
						} else {
							map.put(DEVICE_LOCATION, homeMapName);

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
					// add device name
					Map<String, String> mapAP = Utils.getMacHostname(
							cnn, response,DEVICE_MAC);
					// The name falls back to the device MAC when no host name is found, and the
					// same value is written as the axis label.
					if(response!=null)
					for (Map map:response) {
						String apMac = (String) map.get(DEVICE_MAC);
						String apName = mapAP.get(apMac);
						if(apName==null){
							apName = apMac;
						}
						map.put(DEVICE_NAME, apName);
						map.put(DeviceAssociationListAxis.this.getAxisName(), apName);
					}
				}
			@SuppressWarnings("rawtypes")
			@Override
            protected void orderby() {
                // The order is fixed on apmac descending, and any order field in the request is
                // not consulted.
                sql.append(" order by apmac desc ");
            }

			@SuppressWarnings("rawtypes")
			@Override
            protected List<String> groupByFields(MetricTable metric) {
                List<String> al = new ArrayList<>();

                // Grouping on a single column aggregates every metric per device.
                al.add("apmac");

                return al;
            }

			@SuppressWarnings("rawtypes")
			@Override
            protected String getExtraWhere(Connection cnn, Request request, MetricTable metric)
                    throws Exception {
                // Filters are ANDed onto the query as text, starting from an empty string that
                // means no extra filter. A user profile takes precedence, so the SSID filter
                // applies only when no profile is set. String values have single quotes doubled,
                // e.g. O'Neil becomes 'O''Neil'. The application value is appended as is.
                String where = "";

                // condition user profile
            if (request.getUserProfile() != null) {
                where += new StringBuilder()
                        .append(" and ")
                        .append("userProfileName")
                        .append("='")
                            .append(String.valueOf(request.getUserProfile()).replace("'", "''"))
                            .append("' ").toString();
            } else if (request.getSsid() != null) {
                where += new StringBuilder().append(" and ")
                        .append("ssid").append("='")
                            .append(String.valueOf(request.getSsid()).replace("'", "''"))
                            .append("' ").toString();
            }

            // condition application
            if (request.existApplication()) {
                where += new StringBuilder()
                        .append(" and ")
                        .append("application")
                        .append("=")
                        .append(request.getApplication())
                        .append(" ")
                            .toString();
            }

            // condition user
            if (request.getUser() != null) {
                where += new StringBuilder().append(" and ")
                            .append("username").append("='")
                            .append(String.valueOf(request.getUser()).replace("'", "''"))
                            .append("' ").toString();
            }

            // condition client mac
            if (request.getClientDeviceMAC() != null) {
                where += new StringBuilder().append(" and ")
                            .append("clientmac").append("='")
                            .append(String.valueOf(request.getClientDeviceMAC()).replace("'", "''"))
                            .append("' ").toString();
            }

                return where;
            }

        };
    }

    @Override
    protected Map<?, MetricMapping> metrics() {
        if (METRICs.isEmpty()) {
            // Device MAC and device location both read apmac, and convertData later overwrites
            // location with a map name. Association time is the latest timestamp in the group.
            METRICs.put(DEVICE_MAC, new MetricMapping("apmac", "apmac", false, null, false, CLIENT_DATA));
            METRICs.put(DEVICE_LOCATION, new MetricMapping("apmac", "apmac", false, null, false,
                    CLIENT_DATA));
            METRICs.put(ASSOCIATION_TIME, new MetricMapping("max(timestamp)", false, null, false,
                    CLIENT_DATA));

        }

        return METRICs;
    }

    /**
     * Hour-table choice is delegated to NetworkDevicesBasicTimeAxis's client helper, and the inner
     * MetricsTop calls this method.
     */
    public static String getAxisHourTableInfo(long owner, String tableName, long startTime, long endTime) {
        return NetworkDevicesBasicTimeAxis.getHourTableInfo_Client(owner, tableName, startTime, endTime);
    }
}
