/*
 * Counts clients per user profile id from view_hm_repo_hiveap and sorts the counts largest first.
 * Each result row becomes a map keyed by the metric name and by the axis name.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineUserAttributeIDAxis extends OnlineUserAxis {

	public static final String NAME = "active clients by user profile";

	private static final MetricTable[] TABLE = new MetricTable[] { new MetricTable(0, "view_hm_repo_hiveap") };
	Map<Object, MetricMapping> map = new HashMap<Object, MetricMapping>();

	@Override
	protected Map<Object, MetricMapping> getCaculateMetrics() {
		if (map.isEmpty()) {
			map.put("total distinct client devices", new MetricMapping(
					" count(*)", "ClientCount", TABLE));

		}
		return map;

	}

	@Override
	public String getMustMetric() {
		return "total distinct client devices";
	}

	@Override
	protected List<String> getGroupByFields(MetricTable metric) {
		List<String> al = new ArrayList<String>();
		al.add("clientUserProfId");
		return al;
	}

	@Override
	protected List<Map> constructData(long domainID, List<?> datas) {
		ArrayList al = new ArrayList();
		for (Object object : datas) {
			Object[] arr = (Object[]) object;
			int attributeID = (Integer) arr[1];
			Map map = new HashMap();
			map.put("total distinct client devices", arr[0]);
			map.put(NAME, attributeID);
			al.add(map);
		}
		return al;
	}

	@Override
	protected String getOrderby() {
		return " order by ClientCount desc ";
	}

}
