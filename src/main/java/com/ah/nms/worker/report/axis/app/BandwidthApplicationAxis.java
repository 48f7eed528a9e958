/*
 * Names the bandwidth application axis; all query behaviour comes from AbstractAIAxis.
 */
package com.ah.nms.worker.report.axis.app;

public class BandwidthApplicationAxis extends AbstractAIAxis {

	public static final String NAME = "bandwidth application";

	@Override
	public String getAxisName() {
		return NAME;
	}
	
}
