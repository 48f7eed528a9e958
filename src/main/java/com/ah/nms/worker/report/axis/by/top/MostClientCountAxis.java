/*
 * Reports the devices with the most clients over the last hour, grouped by apmac. respond fixes
 * the request to a one-hour window of minute samples before the shared ClientAxis logic runs.
 * METRICs is filled on first use with a distinct-client count, the MAC and topology columns, and
 * the bytes metric reused from the parent. convertAxisData then labels each row with the AP
 * hostname and map name.
 */
package com.ah.nms.worker.report.axis.by.top;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.breakdown.ClientDeviceCDBreakDown;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MostClientCountAxis extends ClientAxis {
	public static final String NAME = "devices with the most clients";
	Map<Object,MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
	public static final String FIELD_CLIENTCOUNT = "clientTotalCount";
	
	protected String getAxisName() {
		return NAME;
	}

	public Response respond(MetricsRequest request) throws Exception{
		logger.info("Axis.respond() original: "+request.toString());
		
		long endTime = System.currentTimeMillis();
		// 60 * 60000 = 3,600,000 ms, so the window ends now and starts one hour earlier. Request
		// times are not used here.
		long startTime = endTime - 60 * 60000L;//one hour

		Map<String,Object> mapping = new HashMap<String, Object>();
		mapping.put("SAMPLE", MetricTable.MINUTE_SAMPLE);
		mapping.put("START_TIME", startTime);
		mapping.put("END_TIME", endTime);
		// The request mapping is set to just the sample table, start time and end time before the
		// parent handles it.
		request.setRequest(mapping);
		
		return super.respond(request);
	}
	
	protected void convertAxisData(Request request,List<Map> response,Connection conn) throws SQLException {
    	Map<String, Map<String,String>> mapAP= Utils.getAPInfo(conn,response,"apmac");
    	Utils.getHomeMapname(conn,request);
    	
     	if(response!=null){
     		for(Map map : response){
     			String apMac=(String) map.get("apmac");
     			
     			Map<String,String> apInfo=mapAP.get(apMac);
     			map.put("MAC", apMac);
     			// The defaults are the MAC as the name and an empty map name. Both are replaced
     			// only when the AP info has non-null values.
     			String apName=apMac;
     			String mapName="";
     			if(apInfo!=null){
    				if(apInfo.get("hostname")!=null){
    					apName=apInfo.get("hostname");
    				}
    				
	    			if(apInfo.get("mapName")!=null){
	    				mapName=apInfo.get("mapName");
	    			}     				
     			}
     			
     			map.put("topology", mapName);
     			
    			map.put(NAME,apName);
     		}
     	}		
	}

	
	protected Map<?, MetricMapping> getAxisMetrics() {
		return this.metrics();
	}
	
	/**
	 * MAC is added to the prepared metrics with value 0, alongside whatever the parent prepares.
	 */
	protected void preparedMetrics(Map<String,Byte> m) {
		super.preparedMetrics(m);
		m.put("MAC",(byte) 0);
	}
	protected Map<?, MetricMapping> metrics() {
		if(METRICs.isEmpty()) {
			// This counts each distinct clientmac once per device, so repeated samples of one
			// client count as one.
			METRICs.put("total distinct client devices", new MetricMapping("count(distinct clientmac)", true, new ClientDeviceCDBreakDown("clientmac"), true, CLIENT));
			METRICs.put("MAC", new MetricMapping("apmac","apmac" ,true,null, true,CLIENT));
			METRICs.put("topology", new MetricMapping("apmac" ,true,null, true,CLIENT));
			// The bytes metric is taken from the parent's map, so both axes use the same
			// definition.
			METRICs.put("bytes", super.metrics().get("bytes"));

		}

		return METRICs;
	}
	
	@Override
	protected String getGroupByField(MetricTable metric) {
		return "apmac";
	}
}
