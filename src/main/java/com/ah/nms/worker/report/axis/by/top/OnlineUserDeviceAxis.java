/*
 * Counts connected sessions per AP and labels each AP by hostname. The calculated series selects
 * count(*) and apmac from ah_clientsession grouped by apmac, and constructData turns each result
 * array into a MAC and count row. convertAPData then adds the display name, and rows are ordered
 * by ClientCount descending unless the request sets its own order.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OnlineUserDeviceAxis extends OnlineUserAxis {
	public static final Axis INSTANCE = new OnlineUserDeviceAxis();
	public static final String NAME = "total client devices server(s) (port)";
	public static final String TABLE_NAME = "ah_clientsession";

	private static final MetricTable[] TABLE = {
		new MetricTable(0, "ah_clientsession")
	};

	Map<Object, MetricMapping> map = new HashMap<>();
	@Override
	protected Map<Object, MetricMapping> getCaculateMetrics() {
		// Built once per instance; the MAC entry adds apmac to the select list beside the count.
		if (map.isEmpty()) {
			map.put(CLIENT_COUNT, new MetricMapping(FIELD_CLIENTCOUNT, FIELD_CLIENTCOUNT_ALIAS, TABLE));
			map.put(MAC, new MetricMapping(FIELD_APMAC, TABLE));
		}
		return map;
	}

	@Override
	public String getMustMetric() {
		return CLIENT_COUNT;
	}
	@Override
	protected List<String> getGroupByFields(MetricTable metric) {
		List<String> al = new ArrayList<String>();
		al.add(FIELD_APMAC);
		return al;
	}

	@Override
	protected List<Map> constructData(long domain, List<?> source) {
		List<Map> al = new ArrayList();
		Map<String, Long> mapStat = new HashMap();
		Iterator it = source.iterator();
		while(it.hasNext()) {
			// Expects the count as a Long at index 0 and the AP MAC at index 1; a different column
			// order or numeric type fails the cast.
			Object[] arr = (Object[])it.next();
			long clientCount = (Long)arr[0];
			String apMac = (String)arr[1];
			Map map = new HashMap();
			map.put(MAC, apMac);
			map.put(CLIENT_COUNT, clientCount);
			al.add(map);
		}
		return al;
	}
	@Override
	protected void convertAPData(Request request, List<Map> data, Connection connection)
			throws SQLException {
		// One hostname lookup covers all rows; an AP with no hostname keeps its MAC as the name.
		Map<String, String> mapAP = Utils.getMacHostname(connection, data, MAC);
		for (Map map: data) {
			String apMac = (String) map.get(MAC);
			String apName = mapAP.get(apMac);
            if (apName == null) apName = apMac;
			map.put(NAME, apName);
		}
	}


	//overwrite Order By value
	@Override
    protected String getOrderby (){
		return " order by " + FIELD_CLIENTCOUNT_ALIAS + " desc ";
	}
}
