/*
 * Ranks access points by a retry ratio computed from raw frame counters, grouped by apmac and
 * sorted by the overall ratio, highest first. Each ratio is retries divided by retries plus
 * frames. A CASE returns 0 when the denominator sum is 0, so empty groups never divide by zero.
 * The metric map is filled on the first metrics() call and reused afterwards.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.RateExpressMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *               <pre>
 * NetworkRetryFirenzeNEAxis  	Firenze network device (port) w/ retries.
 *             </pre>
 */
public class NetworkRetryFirenzeNEAxis extends InterfaceAxis {
	public static final String NAME = "Firenze network device (port) w/ retries";
	public static final String CACULATEFIELD_RETRYRATE = "retryrate";

	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	@Override
    protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			METRICs.put("MAC", new MetricMapping("apmac",INTERFACE));
			// Sums retries and frames over both bands and both directions before dividing, so rows
			// with more frames weigh more than quiet ones. For example, 20 retries and 180 frames
			// give 20/(20+180) = 0.1.
			METRICs
					.put(
							"retry %",
							new RateExpressMetric(
									"case when "
											+ "sum(tx24retryframeCount+tx24framecount+rx24retryframeCount+rx24framecount+tx5retryframeCount+tx5framecount+rx5retryframeCount+rx5framecount)=0 then 0 else "
											+ "sum(rx24retryframeCount+rx5retryframeCount+tx24retryframeCount+tx5retryframeCount)/"
											+ "sum(tx24retryframeCount+tx24framecount+rx24retryframeCount+rx24framecount+tx5retryframeCount+tx5framecount+rx5retryframeCount+rx5framecount) end",
									CACULATEFIELD_RETRYRATE,INTERFACE));
			// Covers transmit on 2.4 GHz only. The zero guard tests the same sum used as the
			// divisor.
			METRICs
					.put(
							"2.4 GHz transmitting retry %",
							new RateExpressMetric(
									"case when sum(tx24retryframeCount+tx24framecount)=0 then 0 else "
											+ "sum(tx24retryframeCount)/sum(tx24retryframeCount+tx24frameCount) end",INTERFACE));
			METRICs
					.put(
							"2.4 GHz receiving retry %",
							new RateExpressMetric(
									"case when sum(rx24retryframeCount+rx24framecount)=0 then 0 else"
											+ " sum(rx24retryframeCount)/sum(rx24retryframeCount+rx24framecount) end",INTERFACE));
			// Gives the 5 GHz transmit share. For example, 3 retries with 27 frames give 3/30 =
			// 0.1.
			METRICs
					.put(
							"5 GHz transmitting retry %",
							new RateExpressMetric(
									"case when sum(tx5retryframeCount+tx5framecount)=0 then 0 else"
											+ " sum(tx5retryframeCount)/sum(tx5retryframeCount+tx5framecount) end",INTERFACE));
			METRICs
					.put(
							"5 GHz receiving retry %",
							new RateExpressMetric(
									"case when sum(rx5retryframeCount+rx5framecount)=0 then 0 else"
											+ " sum(rx5retryframeCount)/sum(rx5retryframeCount+rx5framecount) end",INTERFACE));

		}
		return METRICs;
	}

	@Override
	protected String getAxisName() {
		return NAME;
	}

	@Override
	protected String orderbyString() {
		// retryrate is the name passed with retry %, so keep the two strings equal.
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
