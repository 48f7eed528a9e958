/*
 * Extends the user/client break-down with a distinct count: getOriginal over a raw row list
 * returns the row count, or 0 when the list is null.
 */
package com.ah.nms.worker.report.breakdown;

import java.util.List;
import java.util.Map;

public class ClientDeviceCDBreakDown extends UserClientBreakDown {

	public ClientDeviceCDBreakDown(String column) {
		super(column);
	}

	public ClientDeviceCDBreakDown(String column, boolean useOldExpress) {
		super(column, useOldExpress);
	}

	@SuppressWarnings("rawtypes")
	public Object getOriginal(List<Map> datas) {
		if (datas == null) {
			return 0;
		}
		return datas.size();
	}

}
