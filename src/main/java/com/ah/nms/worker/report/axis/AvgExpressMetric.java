/*
 * Converts a numeric average to a double, truncated to two decimals for display.
 */
package com.ah.nms.worker.report.axis;

public class AvgExpressMetric extends MetricMapping {

	public AvgExpressMetric(String field, MetricTable... tables) {
		super(field, tables);
	}

	public AvgExpressMetric(String field, String alias, MetricTable... tables) {
		super(field, alias, tables);
	}

	@Override
	protected Object transform(Object value, int sample, MetricTable table){
	    double dv = 0;
	    if(value instanceof Number)
	    {
	    	dv = ((Number)value).doubleValue();
	    }
	    else
	    {
	    	dv = (Double)value;
	    }
	    // Truncates toward zero, so 3.456 becomes 3.45; positive values under 0.01 are then raised
	    // to 0.01.
	    dv = ((int)(dv*100.0))/100.0;
	    if(dv>0&&dv<0.01){
	    	dv = 0.01;
	    }
	    return dv;
	}
}
