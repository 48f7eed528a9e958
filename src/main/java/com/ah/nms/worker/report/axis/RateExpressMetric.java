/*
 * Maps a ratio column to a percentage with two decimals. The constructors without an alias take
 * "F_" plus the shared ALIAS_INDEX counter and increment it on each call.
 */
package com.ah.nms.worker.report.axis;

import com.ah.nms.worker.report.RelationBreakDown;

public class RateExpressMetric extends MetricMapping {
	public RateExpressMetric(String field, MetricTable... metricTable) {
		this(field, "F_"+(ALIAS_INDEX++), metricTable);
	}
	
	public RateExpressMetric(String field, String aliasFor, MetricTable... metricTable) {
		super(field, aliasFor, false, null, false,  metricTable);
	}
	
	public RateExpressMetric(String field,String aliasFor,  boolean supportScopeBreakDown, RelationBreakDown relationBreakDown, boolean supportUserProfileBreakDown, MetricTable... metricTable) {
		super(field, aliasFor, supportScopeBreakDown, relationBreakDown, supportUserProfileBreakDown, metricTable);
	}
	
	public RateExpressMetric(String field, boolean supportScopeBreakDown, RelationBreakDown relationBreakDown, boolean supportUserProfileBreakDown, MetricTable... metricTable) {
		this(field, "F_"+(ALIAS_INDEX++), supportScopeBreakDown,relationBreakDown, supportUserProfileBreakDown, metricTable);
	}

	@Override
	protected Object transform(Object val, int sample, MetricTable table) {
		double v;
		// A non-Number value must be a Double. Anything else throws ClassCastException, and null
		// throws NullPointerException on unboxing. For example, 0.123456 becomes 1234.56, is cast
		// to 1234 and returns 12.34. The int cast truncates toward zero, and ratios above about
		// 214748.36 clamp to 21474836.47.
		if (val instanceof Number)
			v = ((Number) val).doubleValue();
		else
			v = (Double) val;
		// ratio to percent, truncated to two decimals
		v = ((int) (v*10000))/100.0;
		return v;
	}	
}
