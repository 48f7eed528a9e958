/*
 * Reports per-interface error rates (CRC error, Tx retry and Rx retry) for the two hours before
 * the request, at minute sampling. getAxisCustomerTableInfo filters hm_interface_stats by scope
 * and time. DISTINCT ON then keeps one row per (apmac, ifname), namely the first row under the
 * chosen order, which by default is the highest CRC error rate, ties broken by the latest
 * timestamp. The outer query re-sorts those rows and applies paging. Finally, convertInterfaceData
 * labels each row with the device hostname looked up by MAC, falling back to the MAC itself.
 */
package com.ah.nms.worker.report.axis.by;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.InterfaceConstants;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterfaceMostErrorAxis extends Axis implements
		InterfaceConstants {
	public static final String NAME = "most error for interface";

	public static final String CACULATEFIELD_ERRORRATE = "errorrate";
	public static final String REPORT_TIME = "Report Time";
	public static final String COLLECT_PERIOD = "Collection Period";
	public static final String IFNAME = "Interface";

	protected static final MetricTable[] INTERFACE = MetricTable.tables("hm_repo_network_interface");

	/**
	 * Filled lazily by metrics() on its first call. Every metric reads the
	 * hm_repo_network_interface tables.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			METRICs.put("MAC", new MetricMapping("apmac", "apmac", INTERFACE));
			METRICs.put(IFNAME, new MetricMapping("ifName", "ifName", INTERFACE));
			METRICs.put(REPORT_TIME, new MetricMapping("timestamp", "timestamp", INTERFACE));
			METRICs.put(COLLECT_PERIOD, new MetricMapping("collectPeriod", "collectPeriod", INTERFACE));
			METRICs.put("CRC Error Rate %", new MetricMapping("crcErrorRate", "crcErrorRate", INTERFACE));
			METRICs.put("Tx Retry Rate %", new MetricMapping("txRetryRate", "txRetryRate", INTERFACE));
			METRICs.put("Rx Retry Rate %", new MetricMapping("rxRetryRate", "rxRetryRate", INTERFACE));
		}
		return METRICs;
	}

	public InterfaceMostErrorAxis() {
		super();
	}

	protected String getAxisName() {
		return NAME;
	}
	
	@Override
	protected void preparedMetrics(Map<String,Byte> m){
		// A null map is left alone. Otherwise MAC and CRC Error Rate % are added with value 0 if
		// absent, and other requested entries are kept unchanged.
		if ( null != m ){
			if ( null == m.get("MAC" ) ){
				m.put("MAC", (byte)0 );
			}
			if ( null == m.get("CRC Error Rate %" ) ){
				m.put("CRC Error Rate %", (byte)0 );
			}
		}
	}
	
	@Override
	public Response respond(MetricsRequest request) throws Exception {
		logger.info("Axis.respond() original: " + request.toString());
		// Whatever window the request carried is replaced: start is end minus 2 * 60 * 60 * 1000 =
		// 7,200,000 ms.
		long end=System.currentTimeMillis(),start=end-2*60*60*1000l;
		Map<String,Object> map=new HashMap<String, Object>();
		map.put("SAMPLE",MetricTable.MINUTE_SAMPLE);
        map.put("START_TIME",start);
        map.put("END_TIME",end); 
        // The overridden sample and window must be set before super.respond so that the base query
        // uses them.
        request.setRequest(map);		
		return super.respond(request);
	}

	protected Map<?, MetricMapping> getAxisMetrics() {
		return metrics();
	}

	public static String getAxisCustomerTableInfo(Request request,
			MetricTable metricTable, String scopeWhere, String breakdownField,
			Map<?, MetricMapping> metric) {
	      // Default puts highest CRC error rate first; a caller-supplied order gains timestamp desc
	      // as a tiebreaker unless it already mentions timestamp.
	      String order=" order by crcErrorRate desc,timestamp desc ";
          if(Utils.hasOrderField(request)){
                  order=Utils.getOrderbyString(metric,(MetricsRequest)request);
                  // For example, if the request's order string ends with txRetryRate desc, it
                  // gains ",timestamp desc". If it already names timestamp, it is kept as is.
                  if(!order.contains("timestamp"))
                        order+=",timestamp desc";
          } 
		  // scopeWhere must already open a WHERE clause, because the time bounds are joined with "
		  // and ". The range is start inclusive, end exclusive.
		  String sql1="select hm_interface_stats.owner as owner, apmac,timestamp,collectperiod,ifname,crcErrorRate,txRetryRate,rxRetryRate from hm_interface_stats "+ scopeWhere+" and timestamp>="+request.getStartTime()+" and timestamp<"+request.getEndTime(),
				sql2="select apmac ,ifname, owner, timestamp,collectperiod,crcErrorRate,txRetryRate,rxRetryRate from(select DISTINCT on (apmac,ifname) apmac ,ifname, owner, timestamp,collectperiod,crcErrorRate,txRetryRate,rxRetryRate  from("+sql1+") as B "+addApmac(order)+") as C "+order; 
		 
		// rows is the page size and row the offset. For example, rows 10 and row 20 return the
		// third page of ten.
		sql2=sql2+" limit "+request.getRows()+" offset "+request.getRow();

		return sql2;
	}

	// DISTINCT ON needs its columns to lead the order by
	private static String addApmac(String order) {
		// For example, " order by crcErrorRate desc,timestamp desc " becomes " order by apmac
		// ,ifname,crcErrorRate desc,timestamp desc ". Only the first occurrence is rewritten.
		return order.replaceFirst("order by ", "order by apmac ,ifname,");
	}

	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {
			@Override
			public String getCustomerTableInfo(Request request,
					MetricTable metricTable, String scopeWhere,
					String breakdownField) {
				// The breakdown is always "apmac", whatever field the framework passes in.
				return getAxisCustomerTableInfo(request, metricTable,
						scopeWhere, "apmac", getAxisMetrics());
			}
			
			@Override
			protected void convertData(Request request, List<Map> response, Connection con) throws Exception{
				convertInterfaceData(request, response, con);
			}
		};

	}
	
	protected void convertInterfaceData(Request request, List<Map> response, Connection con) throws SQLException{
		// Hostnames are looked up in one call for the MAC column of all rows, using the query's
		// connection.
		Map<String, String> mapAP = Utils.getMacHostname(con, response, "MAC");
		
		if (response != null){
			for ( Map map : response ){
				String apMac = (String)map.get("MAC");
				String apName = mapAP.get( apMac );
				// A MAC with no known hostname is shown as the MAC itself.
				if (apName == null)
					apName = apMac;
				map.put(getAxisName(), apName);
			}
		}
	}
}
