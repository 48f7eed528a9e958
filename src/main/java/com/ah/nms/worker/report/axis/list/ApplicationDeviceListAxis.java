/*
 * Builds a device list from application traffic, with one row per apmac, and then adds location,
 * map node, device name and client host name to each row. metrics(Request) returns a MetricsTop
 * whose SQL keeps only the latest row for each apmac in the requested window. Its convertData
 * passes the rows to addDeviceInfo. metrics() maps each column label to a column of
 * HM_REPO_APP_DATA, and preparedMetrics chooses which labels the query requests.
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
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationDeviceListAxis extends Axis implements ApplicationConstants{
	private final static MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
	public static final String NAME = "device association list";
	public static final String DEVICE_NAME = "device name";
	public static final String DEVICE_MAC = "device mac";
	public static final String DEVICE_LOCATION = "device location";
	public static final String DEVICE_TIME = "assocaition time";
	public static final String FIELD_CLIENTMAC="clientmac";
	public static final String FIELD_MAPNODE="@topoId";

	public String getAxisName() {
		return NAME;
	}
	public ApplicationDeviceListAxis() {
		super();
	}
	@Override
	protected void preparedMetrics(Map<String, Byte> m) {
		m.clear();
		m.put(DEVICE_MAC, (byte) 0);
		m.put(DEVICE_TIME, (byte) 0);
		m.put(DEVICE_NAME, (byte) 0);
	}
	@Override
	protected Metrics metrics(final Request request) {
		return new MetricsTop() {
			@Override
			protected boolean usingIndex() {
				return Utils.usingIndex(getRequest());
			}
			@Override
            public String getCustomerTableInfo(Request request,
                    MetricTable metricTable, String scopeWhere,
                    String breakdownField) {
                // Two sample codes override the table chosen by metricTable:
                // MetricTable.MINUTE_SAMPLE reads HM_REPO_APP_DATA and -1 reads
                // HM_REPO_APP_DATA_MONTH. Any other sample keeps metricTable.table.
                String tableName = metricTable.table;
                if(MetricTable.MINUTE_SAMPLE == request.getSample().intValue()){
                	tableName = "HM_REPO_APP_DATA";
                }else if(-1 == request.getSample().intValue()){
                	tableName = "HM_REPO_APP_DATA_MONTH";
                }
                // distinct on (apmac) together with order by apmac, timestamp desc keeps one row
                // per apmac, the newest one inside [startTime, endTime). The time bounds are
                // appended with " and", so the text before them must already sit inside a where
                // clause.
                return "select distinct on (apmac) apmac,timestamp, clientmac from "+tableName
								        +scopeWhere+AbstractAIAxis.getApplicationExtraWhere(null, request, metricTable)
								        +" and timestamp>="+request.getStartTime()+" and timestamp<"+request.getEndTime()
								        +" order by apmac, timestamp desc";
            }
			@Override
			protected void convertData(Request request, List<Map> response,
					Connection connection) throws Exception {
				// A null or empty response skips all lookups.
				if(response != null && response.size() >0){
					addDeviceInfo(request, response, connection, DEVICE_MAC);
				}
			}
			protected void orderby() {
				sql.append(" order by apmac desc ");
			}
		};
	}
	/**
	 * Fills each row in place, keyed by the MAC stored under keyField. DEVICE_LOCATION gets the
	 * AP's mapName, FIELD_MAPNODE gets map_node when it is known, and NAME gets the AP host name.
	 * A second pass turns DEVICE_NAME, which holds the client MAC read from the query, into a
	 * client host name.
	 */
	public static void addDeviceInfo(Request request, List<Map> response, Connection connection, String keyField) throws SQLException{
		Map<String, Map<String, String>> apInfo = Utils.getAPInfo(connection, response, keyField);
		Map<String, String> apMap = Utils.getMacHostname(connection, response, keyField);
		Map<String, Map<String, String>> mapAPNode = Utils.getAPInfo(connection, response, keyField);
		String homeMapName = Utils.getHomeMapname(connection,request);

		String key = DEVICE_NAME;
		// Collects the client MACs found under DEVICE_NAME. Nulls are skipped and duplicates are
		// kept.
		List<String> macRows = new ArrayList<String>();
		for(Map map : response){
			String apMac = (String)map.get(keyField);
		    String location = "";
		    Map<String, String> mapAP = apInfo.get(apMac);
		    if(map.get(key) != null)
			 macRows.add(map.get(key).toString());
		    if(mapAP != null && mapAP.get("mapName") != null)
		    	location = mapAP.get("mapName");
		    // A missing mapName and an empty mapName both fall back to the home map. For example,
		    // an apmac with no AP info gets homeMapName as its location.
		    if("".equals(location)) location = homeMapName;
		    map.put(DEVICE_LOCATION, location);

		    Map<String, String> mapNodeInfo = mapAPNode.get(apMac);
		    if(mapNodeInfo != null){
		        String mapNode = mapNodeInfo.get("map_node");
			    if(mapNode != null){
				   map.put(FIELD_MAPNODE, mapNode);
			    }
		    }

		    // When getMacHostname has no entry for the MAC, the row's NAME becomes the MAC itself.
		    String apName = apMap.get(apMac);
			if(apName == null)
				apName = apMac;
			map.put(NAME, apName);
		}
		// A single batched lookup for all collected client MACs, made once all rows have passed
		// through the first loop.
		Map<String, String> macHostMapping = Utils.retrieveClientDeviceHostName(connection,macRows,request.getDomain());
		for(Map map : response){
			String mac = (String)map.get(key);
			// The client MAC stays as the name when the mapping has no entry for it or holds an
			// empty string.
			String hostName = mac;
			if(macHostMapping.get(mac) != null && !"".equals(macHostMapping.get(mac)))
				hostName = macHostMapping.get(mac);
			map.put(DEVICE_NAME, hostName);
		}
	}

	/**
	 * Filled the first time metrics() runs and then reused for the life of this instance.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
	@Override
	protected Map<?, MetricMapping> metrics(){
		if(METRICs.isEmpty()){
			METRICs.put(DEVICE_NAME, new MetricMapping(FIELD_CLIENTMAC, FIELD_CLIENTMAC, false, null, false, APP_BANDWIDTH));
			METRICs.put(DEVICE_MAC, new MetricMapping("apmac", "apmac", false, null, false, APP_BANDWIDTH));
			// Location is read from apmac because addDeviceInfo derives it from the AP MAC.
			METRICs.put(DEVICE_LOCATION, new MetricMapping("apmac", "apmac", false, null, false, APP_BANDWIDTH));
			METRICs.put(DEVICE_TIME, new MetricMapping("timestamp", "timestamp", false, null, false, APP_BANDWIDTH));
		}

		return METRICs;
	}
}
