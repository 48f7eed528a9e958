/*
 * Reuses the ClientAxis query but groups rows by the vendor column, labelling them bandwidth
 * consuming vendor; INSTANCE provides one shared axis object.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.MetricTable;

public class ClientVendorAxis extends ClientAxis {

	public static final String NAME = "bandwidth consuming vendor";

	public static final Axis INSTANCE = new ClientVendorAxis();

	@Override
	protected String getAxisName() {
		return NAME;
	}

	@Override
	protected String getGroupByField(MetricTable metric){
		return "vendor";
	}
}
