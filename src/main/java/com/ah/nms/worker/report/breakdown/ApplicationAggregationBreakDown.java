/*
 * Wraps the base row conversion with a lookup step: application info for the rows' column values
 * is fetched through the connection and stored as the extra map, then GeneralBreakDown builds the
 * result. Null or empty input returns an empty list without any query.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.common.async.Response;
import com.ah.nms.worker.report.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class ApplicationAggregationBreakDown extends GeneralBreakDown {

	public ApplicationAggregationBreakDown(String columnName) {
		this(columnName, true);
	}

	public ApplicationAggregationBreakDown(String columnName, boolean useOldExpress) {
		super(columnName, useOldExpress, false);
	}

	public ApplicationAggregationBreakDown(String columnName, boolean useOldExpress, boolean isAverage) {
		super(columnName, useOldExpress, isAverage);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List<Map<Object, Map>> convert(Connection conn, List<Map> datas) throws SQLException {
		// The null check is needed here because the base convert only tests the size and would
		// fail on null.
		if (datas == null || datas.size() == 0) {
			return new Response.ListJAXB();
		}
		Map<Integer, String> mapApplicationInfo = Utils.getApplicationInfo(conn, datas, getColumnName());
		setExtraMap(mapApplicationInfo);
		return super.convert(conn, datas);
	}

}
