/*
 * Metric mapping that presents values as whole numbers, truncating fractions and widening to long
 * when an int would overflow.
 */
package com.ah.nms.worker.report.axis;

import com.ah.nms.worker.report.RelationBreakDown;

public class IntFormatMetric extends MetricMapping
{
	public IntFormatMetric(String field,String alias, MetricTable... tables)
	{
		super(field,alias, tables);
		
	}
	
	public IntFormatMetric(String column, String alias,
			boolean supportScopeBreakDown,
			RelationBreakDown relationBreakDown,
			boolean supportUserProfileBreakDown, MetricTable... t) {
		super(column, alias, supportScopeBreakDown, relationBreakDown, supportUserProfileBreakDown, t);
	}

	public IntFormatMetric(String column,
			boolean supportScopeBreakDown,
			RelationBreakDown relationBreakDown, boolean supportUserProfileBreakDown,
			MetricTable... t) {
		// Without an explicit alias, takes the next F_ alias from the shared counter in
		// MetricMapping, for example "F_7".
		this(column, "F_"+ALIAS_INDEX++, supportScopeBreakDown,relationBreakDown,supportUserProfileBreakDown,t);
	}
	
	@Override
	protected Object transform(Object value, int sample, MetricTable table)
	{
		double dv = 0;
	    if(value instanceof Number)
	    {
	    	dv = ((Number)value).doubleValue();
	    }
	    else if (value != null)
	    {
	    	// A value that is neither a Number nor a Double throws; null, such as an empty
	    	// aggregate, gives 0.
	    	dv = (Double)value;
	    }
		// Truncates toward zero: 3.9 gives 3, while 3e9, above Integer.MAX_VALUE, comes back as
		// the long 3000000000.
		if(dv>Integer.MAX_VALUE){
			return (long)dv;
		}
		return (int)dv;
	}

}
