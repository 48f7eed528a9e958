/*
 * Breakdown handler contract: handle consumes query results, merge folds them into a response
 * list, and decorateRow tags an entry; the constants are shared map keys.
 */
package com.ah.nms.worker.report.axis;

import java.util.List;
import java.util.Map;

public interface IBreakdownResultHandler {
	String BK_TYPE = "@bkType";
	String BK_VALUE = "@bkValue";
	String TOPO_ID = "@topoId";
	String IS_SWITCH = "@isSwitch";
	String ORIGINAL = "original";
	String BREAKDOWN = "BreakDown";
	String NAME = "name";
	String APID = "apid";

	public void handle() throws Exception;

	public void merge(List response);
	
	public void decorateRow(Map<Object, Object> row) throws Exception;
	
}
