/*
 * Table descriptor that also carries an aggregate function name; tables(minutes, f) wraps each of
 * the five MetricTable.tables(minutes) entries with the same function.
 */
package com.ah.nms.worker.report.axis;

public class MetricFunction extends MetricTable {

	String function;
	
	public static MetricFunction[] tables(String minutes,String _function) {
		MetricTable[] tables = MetricTable.tables(minutes);
		MetricFunction[] functions = new MetricFunction[tables.length];
		for(int i =0;i<tables.length;i++){
			functions[i] = new MetricFunction(tables[i],_function);
		}
		return functions;
	}
	
	protected MetricFunction(MetricTable table,String _function) {
		super(table.getSample(), table.getTable());
		// The super constructor leaves alias empty, so it is copied across here.
		alias = table.getAlias();
		setFunction(_function);
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}
}
