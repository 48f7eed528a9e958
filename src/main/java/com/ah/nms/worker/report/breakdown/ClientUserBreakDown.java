/*
 * Names each entry by the break-down column's own string value, so no extra lookup data is
 * involved.
 */
package com.ah.nms.worker.report.breakdown;

import java.util.Map;

public class ClientUserBreakDown extends GeneralBreakDown {

	/**
	 * Only the column is given; GeneralBreakDown's two-argument constructor supplies isAverage as
	 * false.
	 */
	public ClientUserBreakDown(String columnName) {
		super(columnName, true);
	}

	public ClientUserBreakDown(String columnName, boolean useOldExpress) {
		super(columnName, useOldExpress, false);
	}

	public ClientUserBreakDown(String columnName, boolean useOldExpress, boolean isAverage) {
		super(columnName, useOldExpress, isAverage);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected Object getNameValue(Map data, Map extra) {
		return (String) data.get(getColumnName());
	}

}
