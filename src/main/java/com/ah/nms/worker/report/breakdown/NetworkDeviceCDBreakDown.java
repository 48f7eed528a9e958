/*
 * Counts distinct network devices by MAC. convert first loads a MAC-to-hostname map for the rows
 * and stores it as the extra map, then the base conversion names each entry through getNameValue.
 * The column is selected as distinct values, and getOriginal over a raw row list returns the row
 * count.
 */
package com.ah.nms.worker.report.breakdown;

import com.ah.common.async.Response;
import com.ah.nms.worker.report.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class NetworkDeviceCDBreakDown extends GeneralBreakDown {

	public NetworkDeviceCDBreakDown(String column) {
		super(column);
		
	}
	
	public NetworkDeviceCDBreakDown(String column, boolean useOldExpress) {
		super(column, useOldExpress);
		
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public List<Map<Object, Map>> convert(Connection conn, List<Map> datas) throws SQLException {
		// Checked here because the hostname lookup runs before the base convert, which does not
		// accept null.
		if (datas == null || datas.size() == 0) {
			return new Response.ListJAXB();
		}
		Map<String, String> mapMacHostname = Utils.getMacHostname(conn, datas, getColumnName());
		setExtraMap(mapMacHostname);
		return super.convert(conn, datas);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected Object getNameValue(Map data, Map extra) {
		// The hostname looked up in convert, or the MAC when none is known.
		Object mac = data.get(getColumnName());
		Object hostname = extra.get(mac);
		return hostname == null ? mac : hostname;
	}

	@Override
	public String getColumnSQL() {
		return "distinct " + getColumnName();
	}

    @SuppressWarnings("rawtypes")
    public Object getOriginal(List<Map> datas) {
        if (datas == null) {
            return 0;
        }
        return datas.size();
    }

}
