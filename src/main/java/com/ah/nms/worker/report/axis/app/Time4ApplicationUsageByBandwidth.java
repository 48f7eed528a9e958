/*
 * Reports bytes per application over time for the top applications. respond forces the bytes
 * metric and, when no row count is given, sets ROWS to TOP_N_APPLICATIONS before the base class
 * runs. The primary axis sums bytes from HM_REPO_APP_DATA per application, largest first. The
 * single series axis receives that result through setContent and queries bytes per timestamp and
 * application for just those applications. It then regroups the rows into one row per timestamp
 * that holds the total and a per-application breakdown, and merge returns the first series
 * response.
 */
package com.ah.nms.worker.report.axis.app;

import com.ah.common.async.Response;
import com.ah.nms.service.report.Data;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.AxisSeries;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Time4ApplicationUsageByBandwidth extends AxisSeries implements ApplicationConstants {

	public static final String NAME = "time for top N bandwidth application";
	
	/**
	 * Shared by every TopNAppPrimaryAxis, which fills it on first use; getPrimaryAxis makes a new
	 * axis per call, but this map persists on the outer instance.
	 */
	private Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
	
    public static final String METRIC_BYTES = "bytes";
    /**
     * Row count used when a request asks for 0 rows.
     */
    public static final int TOP_N_APPLICATIONS = 20;
    
    /**
     * Key under which each regrouped row repeats its timestamp.
     */
    String axisName = NAME;
    
	@Override
	public List<Axis> getSeries() {
		// Built once and reused, holding a single AppOverTimeAxis.
		if (series.isEmpty()) {
			series.add(new AppOverTimeAxis());
		}
		return series;
	}
	@Override
	public Response merge() {
        // Returns whichever response seriesResponse yields first; getSeries registers only one
        // series axis.
        return seriesResponse.values().iterator().next();
    }
	
	final List<Axis> series = new ArrayList<Axis>();

	@Override
	public Axis getPrimaryAxis() {
		return new TopNAppPrimaryAxis(); 
	}

	@Override
	public Response respond(MetricsRequest request) throws Exception {
		// bytes is added with flag 0 whatever metrics the request named.
		request.getMetrics().put(METRIC_BYTES, (byte) 0);
		// no row limit given: default to the top N applications
		if (request.getRows() == 0) {
			// setRequest receives a scope map holding only ROWS = TOP_N_APPLICATIONS.
			Map<String, Object> scope = new HashMap<String, Object>();
			scope.put("ROWS", TOP_N_APPLICATIONS);
			request.setRequest(scope);
		}
		return super.respond(request);
	}
	
	private class TopNAppPrimaryAxis extends Axis {
		 MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
		
		@Override
		protected Map<?, MetricMapping> metrics() {
			if (Time4ApplicationUsageByBandwidth.this.METRICs.isEmpty()) {
				Time4ApplicationUsageByBandwidth.this.METRICs.put(
					METRIC_BYTES,
					new MetricMapping("sum(" + METRIC_BYTES + ")", METRIC_BYTES, false,
						null,false,APP_BANDWIDTH));
			}
			return Time4ApplicationUsageByBandwidth.this.METRICs;
		}
		@Override
		protected Metrics metrics(Request request) {
		    return new MetricsTop(){
		    	@Override
	            protected boolean usingIndex() {
	        		return Utils.usingIndex(getRequest());
	        	}
		    	// Filled on the first groupByFields call and reused by this Metrics instance.
		    	List<String> groupByFields = new ArrayList<String>();
		    	@Override
				protected List<String> groupByFields(MetricTable metric) {
		    		if (groupByFields.isEmpty()) 
		    		{
		    			groupByFields.add("application");
					}
					return groupByFields;
				}
		    	@Override
            	protected String getHourTableInfo(long owner,String tableName
                		,long startTime,long endTime) {
                	return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime,endTime);
                }
		    	@Override
				protected void orderby() {
		    		// Largest byte totals first, so a row limit keeps the top applications.
		    		sql.append(" order by "+METRIC_BYTES+" desc");
				}
		    };
		}
	}

	private class AppOverTimeAxis extends Axis implements ISeriesContext{
		 private MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
		 Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
		
		 
		 @Override
		 public Response respond(MetricsRequest request) throws Exception {
			 // The series query also forces bytes. When a row count is set, it hands setRequest a
			 // scope with ROWS 0; a request already at 0 is passed on unchanged.
			 request.getMetrics().put(
	                    METRIC_BYTES, (byte) 0);
	            if (request.getRows() != 0)
			 {
				 Map<String, Object> scope = new HashMap<String, Object>();
				 scope.put("ROWS", 0);
				request.setRequest(scope);
			 }
			return super.respond(request);
		 }
		 
		 @Override
		protected Map<?, MetricMapping> metrics() {
				// Filled lazily like the outer map, but this map belongs to the series axis
				// instance.
				if (METRICs.isEmpty()) {
					METRICs.put(
						METRIC_BYTES,
						new MetricMapping("sum(" + METRIC_BYTES + ")", METRIC_BYTES, false,
							null,false,APP_BANDWIDTH));
				}
				return METRICs;
			}
		 private SeriesContent content;
		 @Override
		 public void setContent(SeriesContent _content) {
			 this.content = _content;
		 }
		 
		@Override
		protected Metrics metrics(final Request request) throws ParseException {
			return new MetricsTop(){
				@Override
				protected String getMemoryLevel() {
					// A non-blank request id selects 'high', and a null or whitespace-only id
					// gives 'default'. The request is cast to Data, so any other Request type
					// throws ClassCastException.
					Data data = (Data)getRequest();
					String requestId = data.getRequestId();
					if (requestId != null && !("".equals(requestId.trim()))) {
						return "high";
					}
					return "default";
				}
				@Override
				protected boolean usingIndex() {
		    		return Utils.usingIndex(getRequest());
		    	}
		    	@Override
        		protected String getHourTableInfo(long owner,String tableName
	            		,long startTime,long endTime) {
	            	return AbstractAIAxis.getHourTableInfo(owner,tableName, startTime,endTime);
	            }
				@Override
				protected List<String> groupByFields(MetricTable metric) {
					// Grouping by timestamp, then application, yields one bytes sum per pair.
					List<String> groupByFields = new ArrayList<String>();
					groupByFields.add("timestamp");
					groupByFields.add("application");
					return groupByFields;
				}
				@Override
				protected void orderby() {
					// Timestamp order fixes the row order convertData keeps, and bytes desc orders
					// applications within each timestamp.
					sql.append(" order by "+"timestamp"+" asc,"+METRIC_BYTES+" desc ");
				}
				@SuppressWarnings("unused")
				@Override
	            protected String getExtraWhere(Connection connection,Request request,MetricTable metric) throws Exception {
					String where = "";
		            if (request.getUserProfile() != null) {
		                where += " and " + "userProfileName" + "='" + String.valueOf(request.getUserProfile()).replace("'", "''") + "' ";
		            }
		            if (request.getSsid() != null) {
		                where += " and " + "ssid" + "='" + String.valueOf(request.getSsid()).replace("'", "''") + "' ";
		            }
		            if (null != request.getUser() &&
		            		!"".equals(request.getUser())) {
		                where += " and " + "username" + "='" + String.valueOf(request
		                       .getUser()).replace("'", "''") + "' ";
		            }
		            
                    where += getApplicationFilter();
					
		            return where;
		        }
				// Restricts the query to applications in the primary result, with ids joined
				// unquoted: rows for 5 and 12 give ' and application in (5,12) '. No content adds
				// nothing, and a null list or one without Map rows gives ' and 1=2 ', which no row
				// meets.
				private String getApplicationFilter() {
					if (content != null) {
						Response.ListJAXB mainRespRow = (Response.ListJAXB) content.getMainResponse().data;
		                if (null == mainRespRow) {
		                	return " and 1=2 ";
		                }
		                StringBuilder builder = new StringBuilder();
		                for (Object mainRow : mainRespRow) {
		                    if (!(mainRow instanceof Map)) {
		                        continue;
		                    }
		                    Map mainRowMap = (Map) mainRow;
		                    builder.append(mainRowMap.get("application"));
		                    builder.append(",");
		                }
		            	// With no Map rows the clause never matches either.
		            	if (builder.length() == 0) {
		            		return " and 1=2 ";
		            	}
		            	if (builder.length() > 1) {
		            		builder.deleteCharAt(builder.length() - 1);
		            	}
		            	return " and application in ("+builder.toString()+") ";
					}
					return "";
				}
				
				@SuppressWarnings("deprecation")
				@Override
                protected void convertData(Request request,List<Map> response,Connection connection) throws Exception {
					// Null or empty responses are left unchanged.
					if (null != response && response.size() > 0) {
						Map<Integer,Map<String,Object>> mapApplicationAll
                        		= Utils.getApplicationInfo(connection, request.getDomain().longValue());
						// LinkedHashMap keeps timestamps in query order, which is ascending.
						Map<Long, List> mapTimestamp = new LinkedHashMap<Long, List>();
						for (Map map : response) {
							Long timestamp = (Long) map.get("timestamp");
							List datas = mapTimestamp.get(timestamp);
							if (datas == null) {
								datas = new ArrayList();
								mapTimestamp.put(timestamp, datas);
							}
							Map data = new Response.MapJAXB();
							data.put(METRIC_BYTES, map.get(METRIC_BYTES));
							data.put("application", map.get("application"));
							data.put("@bkValue", map.get("application"));
							// The name falls back to the application value as text when the info
							// map has no entry or no appName.
							Map<String, Object> mapApplication = mapApplicationAll.get(map.get("application"));
							data.put("name", mapApplication == null || mapApplication.get("appName") == null
                            		? "" + map.get("application") : mapApplication.get("appName"));
							datas.add(data);
						}
						List<Map> responseNew = new Response.ListJAXB();
						Iterator<Long> it = mapTimestamp.keySet().iterator();
						while (it.hasNext()) {
							Long timestamp = it.next();
							List datas = mapTimestamp.get(timestamp);
							// Trace: rows (t1, 5, 300), (t1, 7, 100), (t2, 5, 50) give a t1 row
							// with original 400 and breakdown {5, 7}, and a t2 row with original
							// 50 and breakdown {5}.
							Map byteMap = new Response.MapJAXB();
							long original = 0L;
							// A linked map, so the breakdown keeps the bytes-descending order from
							// the query.
							Map byteBreak = new Response.LinkedMapJAXB();
							for (Object data : datas) {
								original += (Long) ((Map)data).get(METRIC_BYTES);
								byteBreak.put(((Map)data).get("application"), data);
							}
							byteMap.put("original", original);
							byteMap.put("BreakDown", byteBreak);
							Map row = new Response.MapJAXB();
							row.put("timestamp", timestamp);
							row.put(METRIC_BYTES, byteMap);
							// The timestamp is repeated under the axis name key.
							row.put(Time4ApplicationUsageByBandwidth.this.axisName, timestamp);
							responseNew.add(row);
						}
						// The list is refilled in place because the method returns nothing; the
						// caller sees the regrouped rows through the same list.
						response.clear();
						response.addAll(responseNew);
					}
				}
			};
		}
		}

}
