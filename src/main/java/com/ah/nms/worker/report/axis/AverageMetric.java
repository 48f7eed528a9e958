/*
 * Metric mapping that divides a stored value by the ratio of request sample to table sample,
 * rounding up.
 */
package com.ah.nms.worker.report.axis;

public class AverageMetric extends MetricMapping
{
	public AverageMetric(String field, MetricTable... tables)
	{
		super(field, tables);
	}

	public AverageMetric(String field, String alias, MetricTable... tables)
	{
		super(field, alias, tables);
	}
	//向上取整的平均值，值范围(0,max]
	@Override
	protected final int transform(int value, int samples)
	{
		// For example, 7 over 3 gives 6/3+1 = 3, and 0 gives 1.
		value--;
		return value / samples+1;
	}
	static int value(Object value){
		return  ((Number)value).intValue();
	}
	
	@Override
	protected Object transform(Object value, int sample, MetricTable table){
		return transform(value(value),sample/table.sample);
	}

}
