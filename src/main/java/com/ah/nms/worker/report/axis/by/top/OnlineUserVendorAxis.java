/*
 * Counts connected sessions per client vendor. The calculated series selects clientMac rather than
 * a count, and with the inherited empty group-by list each result row is cast to one session's MAC
 * string. constructData looks up a vendor from each MAC prefix, tallies one per row, and sorts the
 * tallies by count. With no order override, SQL order comes only from a request order field.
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

public class OnlineUserVendorAxis extends OnlineUserAxis {
	public static final Axis INSTANCE = new OnlineUserVendorAxis();
	public static final String NAME = "client device vendor";

	/**
	 * TABLE_NAME here resolves to the parent's view_hm_repo_hiveap.
	 */
	private static final MetricTable[] TABLE = {
		new MetricTable(0, TABLE_NAME)
	};


	Map<Object, MetricMapping> map = new HashMap<>();
	@Override
	protected Map<Object, MetricMapping> getCaculateMetrics() {
		if (map.isEmpty()) {
			map.put(CLIENT_COUNT, new MetricMapping(FIELD_CLIENTMAC, FIELD_CLIENTMAC, TABLE));
		}
		return map;
	}

	@Override
	public String getMustMetric() {
		return CLIENT_COUNT;
	}

	//assemble data

	@Override
	protected List<Map> constructData(long domain, List<?> source) {
		ArrayList al = new ArrayList();
		Map<String, Long> mapStat = new HashMap();
		Iterator it = source.iterator();
		while(it.hasNext()) {
			String clientMac = (String) it.next();
			String vendor = "unknown";
			// Only 12-character MACs get a lookup, using the first six characters, e.g.
			// aabbcc112233 uses aabbcc; other lengths, null MACs and null or blank lookup results
			// all count as unknown.
			if (clientMac!=null && clientMac.length() == 12) {
				vendor = getHMQuery().getVendorByMac(clientMac.substring(0,6));
			}
			if (vendor == null || vendor.equals("")) {
				vendor = "unknown";
			}
			Long existCount = mapStat.get(vendor);
			if (existCount == null) {
				mapStat.put(vendor, 1L);
			} else {
				mapStat.put(vendor, existCount + 1L);
			}
		}
		Iterator<String> ito = mapStat.keySet().iterator();
		while (ito.hasNext()) {
			String vendorName = ito.next();
			Long count = mapStat.get(vendorName);
			Map map = new HashMap();
			map.put(NAME, vendorName);
			map.put(CLIENT_COUNT, count);
			al.add(map);
		}

        Collections.sort(al,new LongMapComparator(CLIENT_COUNT));

		return al;
	}

}
