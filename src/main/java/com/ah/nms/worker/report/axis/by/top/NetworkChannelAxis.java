/*
 * Ranks access points by channel utilization over interface statistics. Rows are grouped by apmac,
 * each metric name maps to an aggregate SQL expression, and results sort by the overall
 * utilization value, highest first. The shared INSTANCE holds one metric map, which the first
 * metrics() call fills and later calls reuse.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.RateFormatMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkChannelAxis extends InterfaceAxis {
	public static final Axis INSTANCE = new NetworkChannelAxis();
	public static final String NAME = "network device (interface) of Channel Utilization";

	public static final String CACULATEFIELD_CHANNELUTILIZATION = "utilization";

	@Override
	protected String getAxisName() {
		return NAME;
	}

	@Override
	protected String orderbyString() {
		// Sorts on the name passed with the Channel Utilization % mapping below. Keep the two
		// strings equal, since this clause orders by that metric's value.
		return "order by utilization desc";
	}

	@Override
	protected List<String> getGroupByFields(MetricTable metric) {
		List<String> al = new ArrayList<String>();
		al.add("apmac");
		return al;
	}
	@Override
	protected String getMustMetric() {
		return "Channel Utilization %";
	}

	/**
	 * Filled lazily by metrics(). The isEmpty check means entries are added only on the first call
	 * for each instance, and every later call returns the same map.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			METRICs.put("MAC", new MetricMapping("apmac", "apmac",INTERFACE));
			// Sums six utilization columns for each row, averages those sums across the group,
			// then divides by 6. For example, a row with 10, 20, 5, 15, 6 and 4 sums to 60, giving
			// 60/6 = 10.
			METRICs.put(
					"Channel Utilization %",
					new RateFormatMetric(
							"avg(rx24Utilization+tx24Utilization+rx5Utilization+tx5Utilization+Interference5Utilization + Interference24Utilization)/6",
							CACULATEFIELD_CHANNELUTILIZATION,INTERFACE));
			METRICs.put("interference %",
					new RateFormatMetric(
							"avg(Interference24Utilization+Interference5Utilization)/2",INTERFACE));
			METRICs.put("receiving %", new RateFormatMetric(
					"avg(rx24Utilization+rx5Utilization)/2",INTERFACE));
			METRICs.put("transmitting %", new RateFormatMetric(
					"avg(tx24Utilization+tx5Utilization)/2",INTERFACE));
			METRICs.put("2.4 GHz interference %",
					new RateFormatMetric("avg(Interference24Utilization)",INTERFACE));
			METRICs.put("2.4 GHz receiving %",
					new RateFormatMetric("avg(rx24Utilization)",INTERFACE));
			METRICs.put("2.4 GHz transmitting %",
					new RateFormatMetric("avg(tx24Utilization)",INTERFACE));
			METRICs.put("5 GHz interference %",
					new RateFormatMetric("avg(Interference5Utilization)",INTERFACE));
			METRICs.put("5 GHz receiving %",
					new RateFormatMetric("avg(rx5Utilization)",INTERFACE));
			METRICs.put("5 GHz transmitting %",
					new RateFormatMetric("avg(tx5Utilization)",INTERFACE));

		}

		return METRICs;
	}

}
