/*
 * Counts network devices per software version by grouping view_hm_repo_hiveap on softver. The
 * anonymous MetricsTop turns off the time filter, so every row in the view is counted. Results are
 * ordered by devicecount descending unless the request names an order field. convertData copies
 * each row's softver into the axis-name column for display.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.breakdown.NetworkDeviceCDBreakDown;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Axis mapping to table view_hm_repo_hiveap.
 *
 */
public class HiveOSAxis extends Axis {

	/**
	 * Shared, eagerly created instance of this axis.
	 */
	public static final Axis INSTANCE = new HiveOSAxis();

	public static final String NAME = "HiveOS version";

	public static final String TOTAL_NETWORK_DEVICES = "total network devices";

	public static final String TABLE_NAME = "view_hm_repo_hiveap";

	public static final String FIELD_SOFTVERSION = "softver";

	public static final String FIELD_DEVICECOUNT_ALIAS = "devicecount";

	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public HiveOSAxis() {
		super();
	}

	public String getAxisName()	{
		return NAME;
	}

	/**
	 * The single view that metrics(Object, MetricMapping, Request) maps every metric onto.
	 */
	private static final MetricTable[] TABLES = { new MetricTable(0,
			TABLE_NAME) };

	protected Metrics metrics(final Request request) {
		return new MetricsTop() {

			// not to support time filter for this axis
			protected boolean supportTimeFilter() {
				// Without a time filter, the counts cover the whole view rather than the request's
				// time range.
				return false;
			}

	        protected Map<MetricTable, Map<Object, MetricMapping>> metrics(
	                Object metric, MetricMapping mapping, Request request) {
	            return fields(metric, mapping, TABLES[0]);
	        }

			@Override
			protected void orderby() {
				// The fallback order uses the count(*) alias defined in metrics(), putting the
				// most common version first.
				if (Utils.hasOrderField(getRequest()))
					sql.append(Utils.getOrderbyString(HiveOSAxis.this.metrics(),
							(MetricsRequest) getRequest()));
				else
					sql.append(" order by devicecount desc ");
			}

			@Override
			protected List<String> groupByFields(MetricTable metric) {
				List<String> ret = new ArrayList<String>();
				ret.add(FIELD_SOFTVERSION);
				return ret;
			}

			@Override
			protected void convertData(Request request, List<Map> response,
					Connection connection) {
				if (response != null) {
					for (Map map : response) {
						// The version string becomes the row's axis label, and softver is also
						// left in place.
						map.put(HiveOSAxis.this.getAxisName(), map.get(FIELD_SOFTVERSION));
					}
				}
			}

		};
	}

	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			// The single metric counts rows per version, aliased devicecount, with a device
			// breakdown keyed on apmac.
			METRICs.put(TOTAL_NETWORK_DEVICES, new MetricMapping("count(*)",
					FIELD_DEVICECOUNT_ALIAS, true,
					new NetworkDeviceCDBreakDown("apmac"), false, TABLES));
		}
		return METRICs;
	}

}
