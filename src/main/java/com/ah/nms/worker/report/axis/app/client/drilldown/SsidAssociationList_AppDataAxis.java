/*
 * Builds a report axis that groups HM_REPO_APP_DATA rows by SSID, summing bytes and counting
 * distinct usernames for each one. metrics(request) returns a MetricsTop that adds filters taken
 * from the request, groups by ssid, leaves ordering out and looks up hour tables through
 * AbstractAIAxis. Its convertData copies each row's ssid under the axis name. metrics() fills the
 * shared METRICs map on its first call.
 */
package com.ah.nms.worker.report.axis.app.client.drilldown;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "deprecation", "unchecked"})
public class SsidAssociationList_AppDataAxis extends Axis implements
		ApplicationConstants {
	// Every metric in METRICs reads from this single table set.
	private static final MetricTable[] APP_BANDWIDTH = MetricTable
			.tables("HM_REPO_APP_DATA");
	public static final String NAME = "ssid association list for client by app";
	public static final String SSID = "ssid";
	public static final String TOTAL_USER = "total distinct client users";

	public String getAxisName() {
		return NAME;
	}

	// Filled on the first metrics() call and reused after that, so the three mappings are built
	// once per axis instance.
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public SsidAssociationList_AppDataAxis() {
		super();
	}

	// Escapes single quotes so a value can sit inside a quoted SQL literal
	static String sqlLiteral(Object value) {
		// A value of O'Net becomes O''Net, so the literal '...' stays closed around it.
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	protected Metrics metrics(final Request request) {
		return new MetricsTop() {
			@Override
			protected String getExtraWhere(Connection connection,
					final Request request, final MetricTable metric)
					throws Exception {
				// Each filter starts with " and ", so the result is appended to a condition that
				// already exists; with no filters set it stays empty.
				String where = "";
				// User profile wins over SSID: when both are set, only userProfileName is
				// filtered.
				if (request.getUserProfile() != null) {
					where += " and " + "userProfileName"
							+ "=" + "'" + sqlLiteral(request.getUserProfile()) + "' ";
				} else if (request.getSsid() != null) {
					where += " and " + "ssid"
							+ "=" + "'" + sqlLiteral(request.getSsid()) + "' ";
				}
				if (request.existApplication()) {
					where += " and " + "application"
							+ "=" + request.getApplication() + " ";
				}
				if (request.getUser() != null) {
					where += " and " + "username"
							+ "=" + "'" + sqlLiteral(request.getUser()) + "' ";
				}
				if (request.getClientDeviceMAC() != null) {
					where += " and " + "clientmac"
							+ "=" + "'" + sqlLiteral(request.getClientDeviceMAC()) + "' ";
				}
				return where;
			}
			
			@Override
			protected void convertData(final Request request,
					final List<Map> response, Connection connection)
					throws Exception {
				// A null or empty result is returned unchanged.
				if (response == null || response.size() <= 0) {
					return;
				}
				for(Map map : response){
					// A row {ssid: "guest"} also gains the key NAME with the value "guest", so the
					// axis label column carries the SSID.
					map.put(getAxisName(), map.get("ssid"));
				}
			}
			
			@Override
			public String getHourTableInfo(long owner,
					String tableName, long startTime, long endTime) {
				return getAxisHourTableInfo(owner,tableName,startTime,endTime);
			}
			
			// The empty body replaces the parent's ordering step, so the query gets no order by
			// clause from this axis.
			@Override
			protected void orderby() {
				
			}
			
			@Override
			protected List<String> groupByFields(MetricTable metric){
				List<String> al = new ArrayList<String>();
				al.add("ssid");
				return al;
			}
		};
	}

	@Override
	protected Map<?, MetricMapping> metrics() {
		// Fills the map only when it is empty; later calls return the same instance.
		if (METRICs.isEmpty()) {
			METRICs.put("bytes", new MetricMapping("sum(bytes)", false,
					null, false, APP_BANDWIDTH));
			METRICs.put(SSID, new MetricMapping(SSID, false, null, false,
					APP_BANDWIDTH));
			METRICs.put(TOTAL_USER, new MetricMapping("count( distinct username)",
					false, null, false, APP_BANDWIDTH));

		}
		return METRICs;
	}
	
	// Static, so the anonymous MetricsTop and any other caller share one hour-table lookup path.
	public static String getAxisHourTableInfo(long owner,
			String tableName, long startTime, long endTime){
		return AbstractAIAxis.getHourTableInfo(owner,tableName,startTime,endTime);
	}

}
