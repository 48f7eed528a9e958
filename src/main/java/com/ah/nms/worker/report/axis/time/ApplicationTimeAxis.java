/*
 * Builds a time-series axis over the application data table: rows are grouped by timestamp,
 * optionally narrowed by application, user profile and SSID, and then ordered. The order uses the
 * request's order field when one is given and ascending time otherwise. After the query, any
 * `timelocal` value replaces `timestamp` in each row, and the rows go to `Utils.convertTimeData`
 * along with this axis's name. The four metrics are total bytes plus distinct counts of network
 * devices, client devices and users, each count with its own breakdown. The ordering step reads
 * the same lazily filled metric map that `metrics()` returns.
 */
package com.ah.nms.worker.report.axis.time;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;
import com.ah.nms.worker.report.breakdown.ClientDeviceCDBreakDown;
import com.ah.nms.worker.report.breakdown.GeneralCDBreakDown;
import com.ah.nms.worker.report.breakdown.NetworkDeviceCDBreakDown;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationTimeAxis extends Axis implements ApplicationConstants {

	public String getAxisName() {
		return NAME;
	}

	public final static String NAME = "time for application";

	/**
	 * Filled on the first `metrics()` call; later calls return the same map.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public ApplicationTimeAxis() {
		super();
	}

	/**
	 * All four metrics read from this single application data table.
	 */
	private static final MetricTable [] TABLE = MetricTable.tables("hm_repo_app_data");
	
	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {
			@Override
			public String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
				return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
			}

			@Override
			protected void orderby() {
				final Request request = getRequest();
				// The request is cast to `MetricsRequest` to build the clause from this axis's
				// metric map, so any other `Request` type throws `ClassCastException` here.
				if (Utils.hasOrderField(request)) {
					sql.append(Utils.getOrderbyString(ApplicationTimeAxis.this.metrics(), (MetricsRequest) request));
				} else {
					// With no requested order field, rows come back in ascending time order.
					sql.append(" order by " + getTimeField() + " asc ");
				}
			}
			
			@Override
			protected String getExtraWhere(Connection conn, Request request, MetricTable table) {
				// Every fragment starts with "and", so the result only fits after an existing
				// condition, and an empty string adds no filter.
				String where = "";
				if (request.existApplication()) {
					where = "and application=" + request.getApplication();
				}
				
				// quoted values have embedded single quotes doubled
				if (request.getUserProfile() != null) {
					where = where + " and " + "userProfileName" + "='"+String.valueOf(request.getUserProfile()).replace("'", "''")+"' ";
				}

				// For example, with no application or profile set and SSID Guest, the result is "
				// and ssid='Guest' ".
				if (request.getSsid() != null) {
					where = where + " and " + "ssid" + "='"+String.valueOf(request.getSsid()).replace("'", "''")+"' ";
				}
				return where;
			}


			@Override
			protected List<String> groupByFields(MetricTable metric) {
				// The request is fetched but unused; grouping is always on the timestamp column
				// alone.
				getRequest();
				String timeField = "timestamp" ;
				List<String> lst = new ArrayList<String>();
				lst.add(timeField);
				return lst;
			}

			@Override
			protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {
				if (response != null) {
					for (Map map : response) {
						// A local time value takes the place of the timestamp before time
						// conversion reads the rows.
						if(map.get("timelocal") != null){
							map.put("timestamp", map.get("timelocal"));
						}
					}
					Utils.convertTimeData(request, response, ApplicationTimeAxis.this.getAxisName());
				}
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			// Bytes are summed within each time bucket.
			METRICs.put("bytes", new MetricMapping("sum(bytes)", "bytes", true, null, true, TABLE));
			// The count metrics each pass the column they count to their breakdown, so a
			// drill-down can list the individual devices or users.
			METRICs.put("network devices", new MetricMapping("count(distinct apmac)",  true, new NetworkDeviceCDBreakDown("apmac"), true, TABLE));
			METRICs.put("total distinct client devices", new MetricMapping("count(distinct clientmac)",  true, new ClientDeviceCDBreakDown("clientmac"), true, TABLE));
			METRICs.put("users", new MetricMapping("count(distinct username)", true, new GeneralCDBreakDown("username"), true, TABLE));
		}
		return METRICs;
	}
}
