/*
 * Ranks access points by airtime utilization. Rows are grouped by apmac, each metric turns airtime
 * columns into a share of the collection period, and results sort by the combined share, highest
 * first. The metric map is built on the first metrics() call and reused afterwards.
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

public class NetworkDeviceAirtimeAxis extends InterfaceAxis {
	public static final Axis INSTANCE = new NetworkDeviceAirtimeAxis();
	public static final String NAME = "network device (interface) of AirTime utilization";

	public static final String CACULATEFIELD_AIRTIMEUTILIZATION = "utilization";

	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
	@Override
    protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {

			METRICs.put("MAC", new MetricMapping("apmac", "apmac",INTERFACE));
			// For each row, the four airtime counts are summed and divided by that row's
			// collectPeriod before averaging. A row with 2, 1, 3 and 4 over a period of 20
			// contributes 10/20 = 0.5.
			METRICs.put(
					"AirTime utilization %",
					new RateFormatMetric(
							"avg( (tx24airtime+rx24airtime+tx5airtime+rx5airtime)/collectPeriod)",
							CACULATEFIELD_AIRTIMEUTILIZATION,INTERFACE));
			METRICs.put(
					"2.4 GHz transmitting %",
					new RateFormatMetric("avg(tx24airtime/collectPeriod)",INTERFACE));
			METRICs.put("2.4 GHz receiving %", new RateFormatMetric(
					"avg(rx24airtime/collectPeriod)",INTERFACE));
			METRICs.put("5 GHz transmitting %", new RateFormatMetric(
					"avg(tx5airtime/collectPeriod)",INTERFACE));
			METRICs.put("5 GHz receiving %",
					new RateFormatMetric("avg(rx5airtime/collectPeriod)",INTERFACE));
		}
		return METRICs;
	}

	@Override
	protected String getAxisName() {
		return NAME;
	}

	@Override
	protected String orderbyString() {
		// Names the value passed with AirTime utilization %, so keep the two strings equal.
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
		return "AirTime utilization %";
	}
}
