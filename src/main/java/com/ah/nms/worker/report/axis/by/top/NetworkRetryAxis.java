/*
 * Ranks access points by radio retry rate over interface statistics. Rows are grouped by apmac and
 * sorted by the overall retry value, highest first, with per-band and per-direction rates as
 * further metrics. The metric map is filled on the first metrics() call.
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

public class NetworkRetryAxis extends InterfaceAxis {
	public static final Axis INSTANCE = new NetworkRetryAxis();
	public static final String NAME = "network device (port) w/ retries";
	public static final String CACULATEFIELD_RETRYRATE = "retryrate";

	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	@Override
    protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			METRICs.put("MAC", new MetricMapping("apmac", "apmac",INTERFACE));
			// Averages each of the four rate columns separately, then takes the mean of those
			// averages. For example, averages of 2, 4, 6 and 8 give 20/4.0 = 5.
			METRICs
					.put(
							"retry %",
							new RateFormatMetric(
									"(avg(rx24RetryRate)+avg(tx24RetryRate)+avg(rx5RetryRate)+avg(tx5RetryRate))/4.0",
									CACULATEFIELD_RETRYRATE,INTERFACE));
			METRICs.put(
					"2.4 GHz transmitting retry %",
					new RateFormatMetric("avg(tx24RetryRate)",INTERFACE));
			METRICs.put("2.4 GHz receiving retry %", new RateFormatMetric(
					"avg(rx24RetryRate)",INTERFACE));
			METRICs.put("5 GHz transmitting retry %", new RateFormatMetric(
					"avg(tx5RetryRate)",INTERFACE));
			METRICs.put("5 GHz receiving retry %", new RateFormatMetric(
					"avg(rx5RetryRate)",INTERFACE));

		}
		return METRICs;
	}

	@Override
	protected String getAxisName() {
		return NAME;
	}

	@Override
	protected String orderbyString() {
		// retryrate matches the name passed with retry %, so keep the two strings equal.
		return "order by retryrate desc";
	}

	@Override
	protected List<String> getGroupByFields(MetricTable metric) {
		List<String> al = new ArrayList<String>();
		al.add("apmac");
		return al;
	}

	@Override
	protected String getMustMetric() {
		return "retry %";
	}
}
