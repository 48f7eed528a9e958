/*
 * Counts distinct applications. The column is selected as distinct values through
 * GeneralCDBreakDown, and application names are loaded into the extra map before conversion. Each
 * entry is named by the looked-up application name, or by the numeric code as text when no name is
 * known.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.common.async.Response;
import com.ah.nms.worker.report.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class ApplicationCDBreakDown extends GeneralCDBreakDown {

	public ApplicationCDBreakDown(String column) {
		super(column);
	}

	public ApplicationCDBreakDown(String column, boolean useOldExpress) {
		super(column, useOldExpress);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List<Map<Object, Map>> convert(Connection conn, List<Map> datas) throws SQLException {
		if (datas == null || datas.size() == 0) {
			return new Response.ListJAXB();
		}
		Map<Integer, String> mapApplicationInfo = Utils.getApplicationInfo(conn, datas, getColumnName());
		setExtraMap(mapApplicationInfo);
		return super.convert(conn, datas);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected Object getNameValue(Map data, Map extraMap) {
		// Requires the column value to be a non-null Integer; the int is boxed back to Integer for
		// the map lookup, matching the map's Integer keys.
		int application = (Integer) data.get(getColumnName());
		new Response.MapJAXB();
		String applicationName = (String) getExtraMap().get(application);
		// Example: code 42 with no entry in the map gives the name "42".
		if (applicationName == null) {
			applicationName = "" + application;
		}
		return applicationName;
	}

}
