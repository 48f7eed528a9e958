/*
 * Bandwidth-provider axis over the shared interface byte metrics that groups every query by the
 * apmac column, giving one row per device MAC ordered by total bytes.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.worker.report.axis.MetricTable;

import java.util.ArrayList;
import java.util.List;

public class BandwidthProviderForDeviceAxis extends
		AbstractBandwidthProviderCommonAxis {
	public static final String NAME = "bandwidth provider for device";

	@Override
	protected String getAxisName() {
		return NAME;
	}

	@Override
	protected List<String> getGroupByFields(MetricTable metric) {
		List<String> al = new ArrayList<String>();
		al.add("apmac");
		return al;
	}
}
