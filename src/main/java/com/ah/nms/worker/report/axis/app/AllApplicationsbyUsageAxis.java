/*
 * Reports each application's traffic over seven days together with its traffic over one day, both
 * windows ending 24 hours before the call. respond runs two queries through private BasicAxis
 * instances on cloned requests: one sums day bytes from hm_repo_app_data_all, the other sums week
 * bytes from hm_repo_app_data_all_last_week, each grouped by application code. The day totals are
 * indexed by code and copied into the matching week rows, so the week response is what is
 * returned. Both BasicAxis instances share the outer METRICs map, built on first use.
 */
package com.ah.nms.worker.report.axis.app;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.OrderBy;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * first get total day bytes, getting week data later
 *
 */
public class AllApplicationsbyUsageAxis extends Axis {
	private static final MetricTable[] TABLES  = {new MetricTable(0, "hm_repo_app_data_all")};
	private static final MetricTable[] WEEK_TABLES  = {new MetricTable(0, "hm_repo_app_data_all_last_week")};
	public static final String NAME = "bandwidth of all application";
	public static final String APPLICATION = "appCode";
	public static final String WEEKBYTES = "week bytes";
	public static final String DAYBYTES = "day bytes";
	public static final String BYTES = "bytes";

	/**
	 * Shared by every BasicAxis of this instance and filled on the first metrics() call.
	 */
	Map<Object, MetricMapping> METRICs = new HashMap<>();
	

	public String getAxisName() {
		return NAME;
	}
	
	public AllApplicationsbyUsageAxis() {
		super();
	}
	
	private Map<String, Byte> createMetric(String metric){
		Map<String, Byte> temp = new HashMap<>();
		temp.put(metric, (byte) 0);
		return temp;
	}
	
	@Override
	public Response respond(MetricsRequest request) throws Exception {
		// Day window: START_TIME 172800000 ms (48 hours) and END_TIME 86400000 ms (24 hours)
		// before now, sampled by date; the cloned request is ordered by and reduced to DAYBYTES
		// alone.
		MetricsRequest dayRequest = (MetricsRequest) request.clone();
		long currentTime = System.currentTimeMillis();
		Map<String, Object> mapping = new HashMap<>();
		mapping.put("SAMPLE", MetricTable.DATE_SAMPLE);
		mapping.put("START_TIME", currentTime-172800000);
		mapping.put("END_TIME", currentTime-86400000);
		dayRequest.setOrderby(new OrderBy(DAYBYTES, " desc "));
		dayRequest.getMetrics().clear();		
		dayRequest.setMetrics(createMetric(DAYBYTES));
		dayRequest.setRequest(mapping);
		BasicAxis dayAxis =  new BasicAxis();
		Response dayResponse = dayAxis.respond(dayRequest);
		List days;
		// Missing day rows are not an error: an empty list lets every week row get 0 below.
		if(dayResponse.data==null || ((List)dayResponse.data).size()==0){
			days = new ArrayList();
		}else{
			days = (List)dayResponse.data;
		}
		
		mapping = new HashMap<>();
		mapping.put("SAMPLE", MetricTable.DATE_SAMPLE);
		// Starts 604800000 + 86400000 ms (eight days) before now and ends where the day window
		// ends, so it spans seven days.
		mapping.put("START_TIME", currentTime-604800000-86400000);
		mapping.put("END_TIME", currentTime-86400000);
		MetricsRequest weekRequest = (MetricsRequest) request.clone();
		weekRequest.setOrderby(new OrderBy(WEEKBYTES, " desc "));
		
		weekRequest.getMetrics().clear();
		weekRequest.setMetrics(createMetric(WEEKBYTES));
		weekRequest.setRequest(mapping);
		BasicAxis weekAxis =  new BasicAxis();
		Response weekResponse = weekAxis.respond(weekRequest);
		// Without week rows that response is returned as is, with no day values merged.
		if(weekResponse.data==null || ((List)weekResponse.data).size()==0){
			return weekResponse;
		}
		List weeks = (List)weekResponse.data;
		Map<Integer, Long> mapWeek = new HashMap<>();
		Map<Integer, Long> mapDay = new HashMap<>();
		// Codes are read as Integer and totals as Long; if a code appears twice, the later row
		// wins.
		for(Object data:days){
			Map map =(Map)data;
			mapDay.put((Integer)map.get(APPLICATION), (Long)map.get(DAYBYTES));
		}
		
		for(Object data:weeks){
			Map map =(Map)data;
			mapWeek.put((Integer)map.get(APPLICATION), (Long)map.get(WEEKBYTES));
			// A week row whose code has no day row gets the Integer 0 rather than a Long.
			if(mapDay.get(map.get(APPLICATION))==null){
				map.put(DAYBYTES, 0);
			}else{
				map.put(DAYBYTES, mapDay.get(map.get(APPLICATION)));
			}
		}
		return weekResponse;
	}

	private class BasicAxis extends Axis{
		private BasicAxis() {
			super();
		}

		@Override
		protected Metrics metrics(final Request request) {
			return new MetricsTop(){
				protected Map<MetricTable, Map<Object, MetricMapping>> metrics(
						Object metric, MetricMapping mapping, Request request) {
					// On this path every metric's fields come from TABLES[0], whereas metric()
					// below uses the mapping's own first table, which is WEEK_TABLES for week
					// bytes.
					return fields(metric, mapping, TABLES[0]);
				};
				
			protected boolean metric(
							Map<MetricTable, Map<Object, MetricMapping>> data,
							Object metric, MetricMapping mapping, Request request) {
						fields(metric, mapping, data, mapping.getMetricTable()[0]);
						return false;
					}

				protected void convertData(Request request,
						List<Map> response, Connection connection)
						throws Exception {
					// Names are attached only when rows exist and the request has an order field;
					// rows with negative codes get no name, and unknown codes get the code as
					// text.
					if(response!=null && response.size()>0 && Utils.hasOrderField(getRequest())){
					Map<Integer, Map<String, Object>> mapApplicationAll = Utils.getApplicationInfo(connection, request.getDomain());
						for(Map map : response){
							int application = (Integer)map.get(APPLICATION);
							if(application<0){
								continue;
							}
							String appName = ""+application;
							Map<String, Object> mapApplication =  mapApplicationAll.get(application);
							if(mapApplication!=null){
								String s = (String)mapApplication.get("appName");
								if(s!=null){
									appName = s;
								}
								if(mapApplication.get("appGroupName")!=null){
									map.put("group", mapApplication.get("appGroupName"));
								}
							}
							map.put(AllApplicationsbyUsageAxis.this.getAxisName(),appName);
						}
					}
				};
				
				protected void orderby() {
					// Orders by the bytes column only when the request carries an order field.
					if(Utils.hasOrderField(getRequest())){
						sql.append(" order by bytes desc");
					}
				
				};
				
				// Grouping by appCode gives one row per application.
				protected List<String> groupByFields(MetricTable metric) {
					List<String> al = new ArrayList<>();
					al.add(APPLICATION);
					return al;
				};
				
			};

		}

		protected Map<?, MetricMapping> metrics() {
			
			if (METRICs.isEmpty()) {
				
				METRICs.put(DAYBYTES, new MetricMapping("sum(" + BYTES
						+ ")", BYTES, false, null, false,
						TABLES));
				METRICs.put(WEEKBYTES, new MetricMapping("sum(" + BYTES
						+ ")", BYTES, false, null, false,
						WEEK_TABLES));
				// "group" maps to the constant 1 on the day table.
				METRICs.put("group", new MetricMapping(
						"1", false, null, false,
						TABLES));

			}
			return METRICs;
		}
		
	}
	
}
