/*
 * Builds a report axis over the HM_REPO_SSID_COUNT tables that offers five
 * maximum-concurrent-client metrics, grouped by whichever field the request's group-by selects.
 * The query body comes from ConcurrentClientsForDeviceAxis.getAxisCustomerTableInfo, given the
 * group-by field and this axis's metric map. Grouping and ordering are taken from the request.
 * After the query, convertAxisData copies the group-by column into a column named after this axis.
 * When exactly one metric is requested, it also drops rows whose value for that metric is a Long
 * zero.
 */
package com.ah.nms.worker.report.axis.by;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.UserConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.by.top.ConcurrentClientsForDeviceAxis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AggregationMaxConcurrentClientsAxis extends Axis implements
		UserConstants {
	public static final String NAME = "aggregation concurrent client devices server(s)";
	public static final String BASE_TABLE_NAME = "HM_REPO_SSID_COUNT";
	protected static final MetricTable[] TABLE = MetricTable.tables(BASE_TABLE_NAME);
	/**
	 * Filled by metrics() on its first call and reused after that. It is an instance field, so
	 * each axis object keeps its own map.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	protected String getAxisName() {
		return NAME;
	}

	@SuppressWarnings("rawtypes")
	protected void convertAxisData(Request request, List<Map> response,
			Connection con) {
		// This is the column the query grouped on. Its value is copied under NAME so that every
		// row carries a label keyed by this axis.
		String axisName = getGroupBy(request.getGroupBy()).groupBy();
		if (response != null) {
			Map mapField = ((MetricsRequest) request).getMetrics();
			if (mapField.size() == 1) {
				// With a single metric its key is the only column to test. For example, a row
				// holding 0L for it is dropped, while a row holding 3L is kept and labelled.
				String fieldKey = (String) mapField.keySet().iterator().next();
				List<Map> lstTemp = new ArrayList<Map>();
				for (Map map : response) {
					if (!map.get(fieldKey).equals(0l)) {
						map.put(getAxisName(), map.get(axisName));
						lstTemp.add(map);
					}
				}
				// The caller's list is emptied and refilled in place instead of being replaced,
				// because the caller still holds and reads that same list object.
				response.clear();
				response.addAll(lstTemp);
			} else {
				// With zero or several metrics, no row is filtered out; every row only gains the
				// label column.
				for (Map map : response) {
					map.put(getAxisName(), map.get(axisName));
				}
			}
		}
	}

	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {
			@Override
			public String getCustomerTableInfo(Request request,
					MetricTable metricTable, String scopeWhere,
					String breakdownField) {
				// The request's group-by field is passed as the breakdown, and this axis's metric
				// map is passed so the shared builder knows which columns to select.
				return ConcurrentClientsForDeviceAxis.getAxisCustomerTableInfo(
						request, metricTable, scopeWhere,
						getGroupBy(request.getGroupBy()).groupBy(),
						getAxisMetrics());
			}

			@Override
			protected List<String> groupByFields(MetricTable metric) {
				return Collections.singletonList(getGroupBy(
						getRequest().getGroupBy()).groupBy());
			}

			@Override
			protected void orderby() {
				// The order-by clause is built from this axis's metric map and the request's sort
				// settings.
				sql.append(Utils.getOrderbyString(getAxisMetrics(),
						(MetricsRequest) getRequest()));
			}

			@SuppressWarnings("rawtypes")
			@Override
			protected void convertData(Request request, List<Map> response,
					Connection con) throws Exception {
				convertAxisData(request, response, con);
			}
		};
	}

	protected Map<?, MetricMapping> getAxisMetrics() {
		return metrics();
	}

	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			// Each metric uses its column name both as the field and as the alias, and reads from
			// the HM_REPO_SSID_COUNT tables.
			METRICs.put("maximum concurrent client devices",
					new MetricMapping("clientTotalCount", "clientTotalCount",
							true, null, true, TABLE));
			METRICs.put("maximum concurrent client devices wireless",
					new MetricMapping("clientwirelessCount",
							"clientwirelessCount", true, null, true, TABLE));
			METRICs.put("maximum concurrent client devices 2.4 GHz",
					new MetricMapping("client24Count", "client24Count", true, null, true, TABLE));
			METRICs.put("maximum concurrent client devices 5 GHz",
					new MetricMapping("client5Count", "client5Count", true, null, true, TABLE));
			METRICs.put("maximum concurrent client devices wired",
					new MetricMapping("clientwiredCount", "clientwiredCount", true, null, true, TABLE));
		}
		return METRICs;
	}

	public AggregationMaxConcurrentClientsAxis() {
		super();
	}
}
