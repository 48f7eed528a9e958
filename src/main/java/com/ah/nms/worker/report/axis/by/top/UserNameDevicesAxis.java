/*
 * Lists the client devices seen for one user name from a single view, newest first unless the
 * request sets an ordering. metrics() maps display labels to view columns. metrics(Request)
 * returns a data list that also selects the host name column, filters on the user name, orders the
 * rows and then rewrites each row. That rewrite turns times into strings and MACs into hex,
 * resolves the device column to a name through the map from getAPInfo, and stores the host name
 * under the axis name.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsDataList;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserNameDevicesAxis extends Axis{
	public static final String NAME = "device used";
	public static final String CLIENTMAC  = "MAC";
	public static final String LASTSEEN  = "last time";
	public static final String APNAME = "last network device";
	public static final String APMAC = "network device MAC";
	public static final String OSTYPE = "OS/type";
	public static final String VENDOR = "vendor";
	public static final String USERNAME = "UserName";
	
	public static final String TABLE_NAME = "view_hm_repo_deviceuserd";
	public static final String FIELD_CLIENTMAC  = "clientDeviceMAC";
	public static final String FIELD_APMAC = "apmac";
	public static final String FIELD_LASTSEEN = "lastSeen";
	public static final String FIELD_OSTYPE = "OS_type";
	public static final String FIELD_VENDOR = "vendor";
	public static final String FIELD_USERNAME = "userName";
	public static final String FIELD_CLIENTHOSTNAME = "clientHostName";
	
	/**
	 * Keyed by display label and filled on the first metrics() call. APNAME and APMAC both map to
	 * the apmac column, so each row carries that value twice.
	 */
	Map<Object,MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
	
	public String getAxisName(){
		return NAME;
	}
	
	private static final MetricTable[] CLIENT = new MetricTable[]{
		new MetricTable(0, TABLE_NAME),
	};
	
	@Override
	protected Metrics metrics(Request request) {
		return new MetricsDataList() {
			@Override
			protected String getExtraSelectField(Request request, MetricTable metric) {
				return FIELD_CLIENTHOSTNAME;
			}
			@Override
			protected String getExtraWhere(Request request, MetricTable metric) {
				// The user name becomes a quoted SQL literal with single quotes doubled, so a'b
				// becomes 'a''b'. A null user becomes the text "null" through String.valueOf.
				return " and "+FIELD_USERNAME +"='"+String.valueOf(request.getUser()).replace("'", "''")+"'";
			}
			@Override
			protected void orderby(){
				// The ordering string is built from this axis's own label-to-column map. Without
				// an order field the rows come newest lastSeen first.
				if(Utils.hasOrderField(request)){
					sql.append(Utils.getOrderbyString(UserNameDevicesAxis.this.metrics(), (MetricsRequest)request));
				}else{
					sql.append(" order by "+FIELD_LASTSEEN + " desc ");
				}
			}
			@Override
			protected void convertData(Request request,List<Map> response,Connection connection) {
				// The device map is fetched once per conversion, not once per row.
				Map<String,String> mapAP = getAPInfo(connection,request.getDomain());
				for (Map map : response) {
					if(map.get(LASTSEEN)!=null){
						map.put(LASTSEEN, map.get(LASTSEEN).toString());
					}
					if(map.get(CLIENTMAC)!=null){
						String clientMac = Utils.to_hex((Long)map.get(CLIENTMAC));
						map.put(CLIENTMAC, clientMac);
					}
					if(map.get(APMAC)!=null){
						String apMac = Utils.to_hex((Long) map.get(APMAC));
						map.put(APMAC, apMac);
					}
					if(map.get(APNAME)!=null){
						// At this point APNAME still holds the raw apmac number. Its hex form is
						// looked up in the map, and the hex MAC itself is used when no name is
						// found.
						String apMac = Utils.to_hex((Long) map.get(APNAME));
						String apName = mapAP.get(apMac);
						if(apName==null){
							apName = apMac;
						}
						map.put(APNAME, apName);
					}
					// Moves the host name under the axis name and drops the raw column key.
					map.put(UserNameDevicesAxis.this.getAxisName(), map.get(FIELD_CLIENTHOSTNAME));
					map.remove(FIELD_CLIENTHOSTNAME);
				}
			}
		};
	}
	
	@Override
	protected Map<?, MetricMapping> metrics() {
		if(METRICs.isEmpty()){
			METRICs.put(CLIENTMAC, new MetricMapping(FIELD_CLIENTMAC, CLIENT));
			METRICs.put(LASTSEEN, new MetricMapping(FIELD_LASTSEEN,CLIENT));
			METRICs.put(APNAME, new MetricMapping(FIELD_APMAC, CLIENT));
			METRICs.put(APMAC, new MetricMapping(FIELD_APMAC, CLIENT));
			METRICs.put(OSTYPE, new MetricMapping(FIELD_OSTYPE, CLIENT));
			METRICs.put(VENDOR, new MetricMapping(FIELD_VENDOR,CLIENT));
			METRICs.put(USERNAME, new MetricMapping(FIELD_USERNAME,CLIENT));
		}
		return METRICs;
	}
}
