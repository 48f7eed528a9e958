/*
 * Counts connected sessions per user profile by grouping on userProfileName. Rows for named
 * profiles keep the SQL order, which is ClientCount descending unless the request orders
 * otherwise.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OnlineUserProfileAxis extends OnlineUserAxis {
	public static final String NAME = "client associated User Profile(s)";

	private static final MetricTable[] TABLE = {
		new MetricTable(0, "view_hm_repo_hiveap")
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
		al.add(FIELD_PROFILENAME);
		return al;
	}

	@Override
	protected List<Map> constructData(long domain, List<?> source) {
		long unknown = 0;
		ArrayList al = new ArrayList();
		Iterator it = source.iterator();
		while(it.hasNext()) {
			Object[] arr = (Object[]) it.next();
			// Null or empty profile rows are folded into one unknown row appended after the named
			// rows, whatever its size. For example, (5, A), (3, null) and (2, "") give A 5, then
			// unknown 5. No unknown row is added when that total is 0.
			if (arr[1] == null || "".equals(arr[1])) {
				unknown += (Long) arr[0];
			} else {
				String profileName = (String)arr[1];
				Map map = new HashMap();
				map.put(CLIENT_COUNT, arr[0]);
				map.put(NAME, profileName);
				al.add(map);
			}
		}
		if (unknown != 0) {
			String profileName = "unknown";
			Map map = new HashMap();
			map.put(CLIENT_COUNT, unknown);
			map.put(NAME, profileName);
			al.add(map);
		}

		return al;
	}
	//overwrite Order By value
	@Override
    protected String getOrderby (){
		return " order by " + FIELD_CLIENTCOUNT_ALIAS + " desc ";
	}
}
