/*
 * Ranks access points by radio frame errors over interface statistics, grouping by apmac and
 * sorting by the overall error ratio, highest first. Count metrics sum raw error columns. Ratio
 * metrics divide errors by errors plus good frames, and each wraps the division in a CASE that
 * yields 0 when the denominator sum is 0, so an empty group never divides by zero. The metric map
 * is filled on the first metrics() call.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.RateExpressMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkErrorAxis extends InterfaceAxis {
	public static final Axis INSTANCE = new NetworkErrorAxis();
	public static final String NAME = "network device (port) w/ errors";
	public static final String CACULATEFIELD_ERRORRATE = "errorrate";

	/**
	 * Shared denominator for "error %": error counts plus good frame counts.
	 */
	public static final String TOTALEXPRESS = "crcerror24frameCount+tx24dropframeCountbysw+tx24dropframeCountbyhw"
			+ "+rx24dropframeCountbysw"
			+ "+crcerror5frameCount+tx5dropframeCountbysw+tx5dropframeCountbyhw"
			+ "+rx5dropframeCountbysw"
			+ "+rx24framecount+rx5framecount+tx24framecount+tx5framecount";

	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			METRICs.put("MAC", new MetricMapping("apmac", "apmac",INTERFACE));
			// Adds CRC errors from both bands. The value is summed rather than averaged, so it
			// grows with the number of rows in the group.
			METRICs.put("CRC error count", new MetricMapping(
					" sum(crcerror24frameCount+crcerror5frameCount)",INTERFACE));
			// Counts software and hardware transmit drops on both bands. Receive drops are left
			// out of this count but are part of error %.
			METRICs
					.put(
							"Tx errors count",
							new MetricMapping(
									" sum(tx24dropframeCountbysw+tx24dropframeCountbyhw+tx5dropframeCountbysw+tx5dropframeCountbyhw)",INTERFACE));

			// The numerator is every CRC and drop column. The denominator, TOTALEXPRESS, also adds
			// the four good-frame counts. For example, 10 errors and 90 good frames give
			// 10/(10+90) = 0.1, and a group whose TOTALEXPRESS sum is 0 yields 0.
			METRICs
					.put(
							"error %",
							new RateExpressMetric(
									"case when sum("
											+ TOTALEXPRESS
											+ ")=0 then 0 else "
											+ "sum(crcerror24frameCount+tx24dropframeCountbysw+tx24dropframeCountbyhw+rx24dropframeCountbysw+crcerror5frameCount+tx5dropframeCountbysw+tx5dropframeCountbyhw+rx5dropframeCountbysw)/sum("
											+ TOTALEXPRESS + ") end",
							CACULATEFIELD_ERRORRATE,INTERFACE));
			// Gives the CRC share of received frames on 2.4 GHz. For example, 5 CRC errors with 95
			// received frames give 5/(5+95) = 0.05.
			METRICs
					.put(
							"2.4 GHz CRC error %",
							new RateExpressMetric(
									"case when sum(crcerror24frameCount+rx24framecount)=0 then 0 else"
											+ " sum(crcerror24frameCount)/sum(crcerror24frameCount+rx24framecount) end",INTERFACE));
			// Combines software and hardware drops, then divides them by drops plus transmitted
			// frames. The zero guard tests the same sum as the divisor.
			METRICs
					.put(
							"2.4 GHz transmitting error %",
							new RateExpressMetric(
									"case when sum(tx24dropframeCountbysw+tx24dropframeCountbyhw+tx24framecount)=0 then 0 else "
											+ "sum(tx24dropframeCountbysw+tx24dropframeCountbyhw)/sum(tx24dropframeCountbysw+tx24dropframeCountbyhw+tx24framecount) end",INTERFACE));
			METRICs
					.put(
							"2.4 GHz receiving error %",
							new RateExpressMetric(
									"case when sum(rx24dropframeCountbysw+rx24framecount)=0 then 0 else "
											+ "sum(rx24dropframeCountbysw)/sum(rx24dropframeCountbysw+rx24framecount) end",INTERFACE));

			METRICs
					.put(
							"5 GHz CRC error %",
							new RateExpressMetric(
									"case when sum(crcerror5frameCount+rx5framecount)=0 then 0 else"
											+ " sum(crcerror5frameCount)/sum(crcerror5frameCount+rx5framecount) end",INTERFACE));
			METRICs
					.put(
							"5 GHz transmitting error %",
							new RateExpressMetric(
									"case when sum(tx5dropframeCountbysw+tx5dropframeCountbyhw+tx5framecount)=0 then 0 else "
											+ " sum(tx5dropframeCountbysw+tx5dropframeCountbyhw)/sum(tx5dropframeCountbysw+tx5dropframeCountbyhw+tx5framecount) end",INTERFACE));
			METRICs
					.put(
							"5 GHz receiving error %",
							new RateExpressMetric(
									"case when sum(rx5dropframeCountbysw+rx5framecount)=0 then 0 else "
											+ "sum(rx5dropframeCountbysw)/sum(rx5dropframeCountbysw+rx5framecount) end",INTERFACE));

		}
		return METRICs;
	}

	@Override
	protected String getAxisName() {
		return NAME;
	}

	@Override
	protected String orderbyString() {
		// errorrate is the name passed with the error % mapping, so keep the two strings equal.
		return "order by errorrate desc";
	}

	@Override
	protected List<String> getGroupByFields(MetricTable metric) {
		List<String> al = new ArrayList<String>();
		al.add("apmac");
		return al;
	}

	@Override
	protected String getMustMetric() {
		return "error %";
	}
}
