/*
 * Counts connected sessions per client operating system. Sessions are grouped by clientOsInfo, and
 * each raw OS string is mapped to an OS name for the domain. Counts for strings that map to the
 * same name are added together, and the merged rows are then sorted by count.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OnlineUserOSAxis extends OnlineUserAxis {
	public static final Axis INSTANCE = new OnlineUserOSAxis();
	public static final String NAME = "client device OS/type";
	public static final String TABLE_NAME = "ah_clientsession";

	private static final MetricTable[] TABLE = {
		new MetricTable(0, "ah_clientsession")
	};

	Map<Object, MetricMapping> map = new HashMap<>();
	@Override
	protected Map<Object, MetricMapping> getCaculateMetrics() {
		if (map.isEmpty()) {
			map.put(CLIENT_COUNT, new MetricMapping(FIELD_CLIENTCOUNT, FIELD_CLIENTCOUNT_ALIAS, TABLE));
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
		al.add(FIELD_CLIENTOS);
		return al;
	}


	@Override
	protected List<Map> constructData(long domain, List<?> source) {
		ArrayList al = new ArrayList();
		Map<String, Long> mapStat = new HashMap();
		Iterator it = source.iterator();
		while(it.hasNext()) {
			Object[] arr = (Object[]) it.next();
			// Parsing through toString accepts whatever numeric type the count column comes back
			// as.
			long count = Long.parseLong(arr[0].toString());
			String clientOSinfo = (String)arr[1];
			// Null or empty OS strings are counted under unknown without a lookup.
			String osName = "unknown";
			if (clientOSinfo != null && !"".equals(clientOSinfo)) {
				osName = getHMQuery().getOSName(domain, clientOSinfo);
			}
			// Several raw strings can share one name, e.g. rows (3, a) and (2, b) that both map to
			// the same name give one row with 5.
			Long existCount = mapStat.get(osName);
			if (existCount == null) {
				mapStat.put(osName, count);
			} else {
				mapStat.put(osName, existCount + count);
			}
		}
		Iterator<String> ito = mapStat.keySet().iterator();
		while (ito.hasNext()) {
			String os = ito.next();
			Long count = mapStat.get(os);
			Map map = new HashMap();
			map.put(NAME, os);
			map.put(CLIENT_COUNT, count);
			al.add(map);
		}
		// HashMap iteration gives no order, so the rows are sorted by count again.
		Collections.sort(al,new LongMapComparator(CLIENT_COUNT));

		return al;
	}

	//overwrite Order By value
	@Override
    protected String getOrderby (){
		return " order by " + FIELD_CLIENTCOUNT_ALIAS + " desc ";
	}
}
