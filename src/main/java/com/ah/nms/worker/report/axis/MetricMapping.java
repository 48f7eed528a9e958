/*
 * Describes one report metric: its source column, the result-set alias it is read back under,
 * which breakdowns it supports, and the per-sample tables it can be queried from. The transform
 * hooks let subclasses reshape the values.
 */
package com.ah.nms.worker.report.axis;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.RelationBreakDown;

import java.math.BigDecimal;

public class MetricMapping
{
	/**
	 * Shared by every constructor that gets no alias, so generated aliases run F_0, F_1 and so on
	 * in creation order.
	 */
	static long ALIAS_INDEX = 0L;

	private boolean supportScopeBreakDown = false;
	private boolean supportUserProfileBreakDown = false;
	
	private RelationBreakDown relationBreakDown = null;
	
	final String field;
	final String alias;

	private final MetricTable[] tables;

	public MetricMapping(String column, MetricTable... t)
	{
		this(column, "F_" + ALIAS_INDEX++,t);
	}
	
	public MetricMapping(String column, String alias, MetricTable... t)
	{
		this(column, alias, false, null,false, t);
	}
	
	public MetricMapping(String column, String alias,boolean supportScopeBreakDown, boolean supportUserProfileBreakDown, MetricTable... t){
		this(column, alias, supportScopeBreakDown, null, supportUserProfileBreakDown, t);
	}
    public MetricMapping(String column, boolean supportScopeBreakDown, RelationBreakDown relationBreakDown, boolean supportUserProfileBreakDown, MetricTable... t){
        this(column, "F_"+ALIAS_INDEX++, supportScopeBreakDown, relationBreakDown, supportUserProfileBreakDown, t);
    }
    public MetricMapping(String column, String alias,boolean supportScopeBreakDown, RelationBreakDown relationBreakDown, boolean supportUserProfileBreakDown, MetricTable... t){
		this.field = column;
		this.alias = alias;
		this.tables = t;
		this.supportScopeBreakDown = supportScopeBreakDown;
		this.relationBreakDown = relationBreakDown;
		this.supportUserProfileBreakDown = supportUserProfileBreakDown;
	}
    
    public RelationBreakDown getRelationBreakDown(){
    	return this.relationBreakDown;
    }
    
	/**
	 * True when no relation breakdown was given.
	 */
	public final boolean unbreakableDown(){
		if(relationBreakDown==null){
			return true;
		}
		return false;
	}
	
	public final boolean scopeUnbreakableDown(){
		return !supportScopeBreakDown;
	}
	
	public final boolean supportUserProfileBreakableDown(){
		return supportUserProfileBreakDown;
	}

	/**
	 * A single table is returned whatever the sample; otherwise the first table with an exactly
	 * equal sample wins, so sample 3600 picks the hour table. Null means none matched.
	 */
	public MetricTable table(Request request)
	{
		if (tables.length == 1)
		{
			return tables[0];
		}
		int sample = request.getSample();
		for (MetricTable metric : tables)
		{
			if (sample == metric.sample)
			{
				return metric;
			}
		}
		return null;
	}
	
	MetricTable breakDown(Request request){
		if (tables.length == 1)
		{
			return tables[0];
		}
		return table(request); 
	}
	
	public MetricTable [] getMetricTable(){
		return tables;
	}
	
	/**
	 * Identity by default; AverageMetric overrides it for rounded-up division.
	 */
	protected int transform(int value, int samples)
	{
		return value;
	}

	protected Object transform(Object value, int sample, MetricTable table){
		// A BigDecimal is cut to a long, so 12.7 becomes 12; every other value passes through
		// unchanged.
		if (value != null && value instanceof BigDecimal) {
			return ((BigDecimal) value).longValue();
		}
		return value;
	}
	

	public String getField()
	{
		return field;
	}

	public String getAlias()
	{
		return alias;
	}
}
