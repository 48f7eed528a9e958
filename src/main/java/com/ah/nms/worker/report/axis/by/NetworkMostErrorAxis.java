/*
 * Reports per-device CRC error rates for the two hours before the request, at minute sampling.
 * Interface CRC rates are split by radio type (1 for 2.4 GHz, 2 for 5 GHz), summed per device and
 * sample, and averaged into errorrate. DISTINCT ON then keeps one row per apmac: by default the
 * one with the highest errorrate. The outer query re-sorts those rows and applies paging.
 * Afterwards, convertInterfaceData labels each row with the device hostname, or with the MAC when
 * no hostname is found.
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

public class NetworkMostErrorAxis extends Axis implements
		InterfaceConstants {
	public static final String NAME = "most error for device";

	public static final String CACULATEFIELD_ERRORRATE = "errorrate";

	protected static final MetricTable[] INTERFACE = MetricTable.tables("hm_repo_network_interface");

	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	@Override
	protected Map<?, MetricMapping> metrics() {
		if (METRICs.isEmpty()) {
			METRICs.put("MAC", new MetricMapping("apmac", "apmac", INTERFACE));

			// The field is an expression aliased to errorrate. For example, 2.4 GHz 2.0 and 5 GHz
			// 4.0 give 3.0.
			METRICs.put("error %", new MetricMapping(
					"(crc24ErrorRate+crc5ErrorRate)/2", "errorrate",
					INTERFACE));
			METRICs.put("2.4 GHz CRC error %", new MetricMapping("crc24ErrorRate", "crc24ErrorRate", INTERFACE));
			METRICs.put("5 GHz CRC error %", new MetricMapping("crc5ErrorRate", "crc5ErrorRate", INTERFACE));
		}
		return METRICs;
	}

	public NetworkMostErrorAxis() {
		super();
	}

	protected String getAxisName() {
		return NAME;
	}
	
	@Override
	protected void preparedMetrics(Map<String,Byte> m){
		// Whatever metrics were requested are discarded and replaced by these four fixed ones, so
		// every response has the same columns.
		m.clear();
		m.put("MAC", (byte)0 );
		m.put("error %", (byte)0 );
		m.put("2.4 GHz CRC error %", (byte)0 );
		m.put("5 GHz CRC error %", (byte)0 );
	}
	
	
	@Override
	public Response respond(MetricsRequest request) throws Exception {
		logger.info("Axis.respond() original: " + request.toString());
		// The request's own window is replaced: start is end minus 7,200,000 ms, that is, two
		// hours.
		long end=System.currentTimeMillis(),start=end-2*60*60*1000l;
		Map<String,Object> map=new HashMap<String, Object>();
		map.put("SAMPLE",MetricTable.MINUTE_SAMPLE);
        map.put("START_TIME",start);
        map.put("END_TIME",end); 
        request.setRequest(map);		
		return super.respond(request);
	}

	protected Map<?, MetricMapping> getAxisMetrics() {
		return metrics();
	}

	public static String getAxisCustomerTableInfo(Request request,
			MetricTable metricTable, String scopeWhere, String breakdownField,
			Map<?, MetricMapping> metric) {
	      String order=" order by errorrate desc ";
	      
	      // A caller-supplied order replaces the default completely, with no timestamp tiebreaker
	      // added.
	      if (Utils.hasOrderField(request)){
	    	  order = Utils.getOrderbyString(metric, (MetricsRequest)request);
	      }
		 
	      // per-radio CRC rates are summed per sample; collectPeriod is part of the group by
	      String sql1="select owner,apmac,timestamp,collectperiod,sum(crc24ErrorRate) crc24ErrorRate ,sum(crc5ErrorRate) crc5ErrorRate,sum(crc24ErrorRate+crc5ErrorRate)/2.0 errorrate  from(select hm_interface_stats.owner as owner,apmac,timestamp,collectperiod,case when radiotype=1 then crcErrorRate else 0 end crc24ErrorRate,case when radiotype=2 then crcErrorRate else 0 end crc5ErrorRate  from hm_interface_stats "+ scopeWhere+" and timestamp>="+request.getStartTime()+" and timestamp<"+request.getEndTime()
				+"\t)as B group by owner,apmac,timestamp,collectperiod ",
				sql2="select  apmac,errorrate,owner,timestamp,collectperiod ,crc24ErrorRate,crc5ErrorRate  from(select DISTINCT on (apmac) apmac,errorrate,owner,timestamp,collectperiod ,crc24ErrorRate,crc5ErrorRate  from("+sql1+")as C   "+addApmac(order)+")as D "+order; 
		  // For example, two 2.4 GHz interfaces at 2 and 1 plus a 5 GHz interface at 4 give crc24
		  // 3, crc5 4 and errorrate 7 / 2.0 = 3.5 for that sample. The limit and offset then page
		  // the per-device rows.
		  sql2=sql2+" limit "+request.getRows()+" offset "+request.getRow();
		return sql2;
	}

	// DISTINCT ON needs its column to lead the order by
	private static String addApmac(String order) {
		// For example, " order by errorrate desc " becomes " order by apmac ,errorrate desc ".
		return order.replaceFirst("order by ", "order by apmac ,");
	}
	@Override
	protected Metrics metrics(Request request) {
		return new MetricsTop() {
			@Override
			public String getCustomerTableInfo(Request request,
					MetricTable metricTable, String scopeWhere,
					String breakdownField) {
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
