/*
 * Groups by one column name given to the constructor, returned unchanged, with no extra tables or
 * join.
 */
package com.ah.nms.worker.report.groupby;

public class OneFieldGroupBy implements IGroupBy {

	String theField;
	
	public OneFieldGroupBy(String _field){
		theField = _field;
	}	

	@Override
	public String groupBy() {
		return theField;
	}

	@Override
	public String tables() {
		return null;
	}

	@Override
	public String join() {
		return null;
	}

}
