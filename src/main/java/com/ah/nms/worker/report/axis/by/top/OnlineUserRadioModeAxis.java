/*
 * Counts connected sessions per client radio mode. Sessions are grouped by clientMACProtocol, each
 * protocol code is turned into a display string, and rows whose string is Ethernet are left out.
 * The filtered sessions come from a subquery built by the overridden setWhere.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OnlineUserRadioModeAxis extends OnlineUserAxis {
	public static final Axis INSTANCE = new OnlineUserRadioModeAxis();

	public static final String NAME = "client device radio mode";
	private static final MetricTable[] TABLE = {
		new MetricTable(0, "view_hm_repo_hiveap")
	};
	public static final String FIELD_PROTOCOL = "clientMACProtocol";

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
		al.add(FIELD_PROTOCOL);
		return al;
	}

	@Override
	protected void setWhere(MetricTable metric, SeriesContent content, StringBuilder sql) {
		List<Map> data = (List<Map>)content.getMainResponse().data;
		StringBuilder sb;
		sb = new StringBuilder(" apmac in(");
		if(data == null || data.isEmpty()) {
			sb = new StringBuilder(" 1=2 ");
		}
		else {
			for(Map map: data) {
				sb.append("'" + map.get(MAC) + "',");
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append(")");
		}
		sql.append(" from ")
			.append("(select " + FIELD_PROTOCOL + ", " + FIELD_PROFILENAME +" from ah_clientsession where " + sb.toString() + " "
							+ " and connectstate = 1 "
							+ " " + getAxisExtraWhere(getRequest(), metric) + " ) as AA ");
	}

	//assemble data

	@Override
	protected List<Map> constructData(long domain, List<?> source) {
		ArrayList al = new ArrayList();
		Iterator it = source.iterator();
		while(it.hasNext()) {
			Object[] arr = (Object[]) it.next();
			Map map = new HashMap();
			// The protocol column is read as an Integer and narrowed to a byte before lookup; a
			// row whose mode string is Ethernet is skipped, so the list can be shorter than the
			// query result.
			String 	clientRadioMode = getHMQuery().getClientMacPtlString((byte)((Integer)arr[1]).intValue());
			if(clientRadioMode.equals("Ethernet"))
				continue;
			map.put(CLIENT_COUNT, arr[0]);
			map.put(NAME, getHMQuery().getClientMacPtlString((byte)((Integer)arr[1]).intValue()));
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
