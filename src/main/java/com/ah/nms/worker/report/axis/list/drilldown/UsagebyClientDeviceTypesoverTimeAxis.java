/*
 * Builds a report axis over the client data table that returns one row per timestamp, carrying
 * total bytes and the distinct client count for that time. `metrics(Request)` returns a
 * `MetricsTop` subclass that groups by timestamp, adds no ordering, and sends hour-table lookups
 * to `ClientAxis`. Afterwards it copies each nonzero timestamp into the row under this axis's
 * name. The metric map is filled on the first `metrics()` call and reused after that.
 */
package com.ah.nms.worker.report.axis.list.drilldown;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.by.top.ClientAxis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class UsagebyClientDeviceTypesoverTimeAxis extends Axis implements
		ApplicationConstants {
	
	/**
	 * Both metrics below read from this single client data table.
	 */
	private static final MetricTable [] CLIENT_DEVICE = MetricTable.tables("HM_REPO_CLIENT_DATA");

	public final static String NAME = "usage by client device time";
	
	public static String getAxisName() {
		return NAME;
	}
	
	/**
	 * Filled once by `metrics()` and then shared by every later call on the same instance.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public UsagebyClientDeviceTypesoverTimeAxis() {
		super();
	}

	@Override
	protected void preparedMetrics(Map<String, Byte> metrics) {
	}

	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {

			@Override
			protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {
				if (response != null && response.size() > 0) {
					for (Map map : response) {
						// Unboxing needs a non-null `Long`, so a row without a timestamp throws
						// `NullPointerException` here.
						long timestamp = (Long) map.get("timestamp");
						// Rows with timestamp 0 are left without the axis-name key.
						if (timestamp != 0) {
							map.put(UsagebyClientDeviceTypesoverTimeAxis.getAxisName(), timestamp);
						}
					}
				}
			}
			
			@Override
			public String getHourTableInfo(long owner, String tableName,
					long startTime, long endTime) {
				return ClientAxis.getHourTableInfo(owner, tableName, startTime, endTime);
			}
			
			@Override
			protected void orderby() {
			}
			
			@Override
			protected List<String> groupByFields(MetricTable metric) {
				// Grouping only on timestamp makes each result row a single time bucket.
				List<String> al =new ArrayList<String>();
				al.add("timestamp");
				return al;
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			// Adds six per-row counters before summing; for example, a row with rx24 of 100, tx24
			// of 50 and the rest 0 adds 150 to its bucket.
			METRICs.put("bytes", new MetricMapping(
					"sum(rx24framebytecount+tx24framebytecount+rx5framebytecount+tx5framebytecount+rxwiredframebytecount+txwiredframebytecount)", "bytes", false, null, false, CLIENT_DEVICE));
			// A client MAC that appears in many rows of the same bucket is counted once.
			METRICs.put("total distinct client devices", new MetricMapping(
					"count(distinct clientmac)", false, null, false, CLIENT_DEVICE));
		}
		return METRICs;
	}
	
	public static String getAxisHourTableInfo(long owner, String tableName, long startTime, long endTime){
		return ClientAxis.getHourTableInfo(owner, tableName, startTime, endTime);
	}

}
