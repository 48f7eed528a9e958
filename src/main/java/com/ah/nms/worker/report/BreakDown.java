/*
 * Abstract breakdown that supplies SQL pieces: subclasses give the group-by and key, and counting
 * reuses the group-by by default.
 */
package com.ah.nms.worker.report;

import com.ah.common.util.StringX;

public abstract class BreakDown {
	
	
	public abstract String groupBy();
	
	public String countGroupBy(){
		return groupBy();
	}

	public String tables() {
		return null;
	}

	public String join() {
		return null;
	}

	public boolean countTopoHistory() {
		return true;
	}

	public Object[] columns() {
		return StringX.NULL;
	}
	
	public abstract String breakDownKey();

}
