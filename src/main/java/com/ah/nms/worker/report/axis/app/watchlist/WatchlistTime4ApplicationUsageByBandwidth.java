/*
 * Builds a two-part bandwidth report for watch-listed applications. The primary axis ranks
 * applications by summed bytes from HM_REPO_APP_DATA, limited to the watch list that
 * prepareWatchlist loads into WATCHLIST. The single series axis then queries bytes per timestamp
 * and application, only for the applications found in the primary result, which it reads through
 * its SeriesContent. It reshapes those rows into one row per timestamp with a per-application
 * breakdown. The outer respond adds the bytes metric and a default row count before delegating,
 * and merge returns the first series response.
 */
package com.ah.nms.worker.report.axis.app.watchlist;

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
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class WatchlistTime4ApplicationUsageByBandwidth extends AxisSeries
		implements ApplicationConstants
{
	public static final String NAME = "watchlist time for bandwidth application";

	// Metric map of the primary axis, filled on the first TopNAppPrimaryAxis.metrics() call and
	// reused after that; the series axis keeps its own map under the same name.
	private Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

	public static final String METRIC_BYTES = "bytes";

	public static final int TOP_N_APPLICATIONS = 20;

	// Used by the series axis as the extra key under which each reshaped row repeats its
	// timestamp.
	String axisName = "watchlist time for bandwidth application";

	// Filled lazily by getSeries, so repeated calls return the same list holding one
	// AppOverTimeAxis.
	final List<Axis> series = new ArrayList<>();

	@Override
	public List<Axis> getSeries() {
		if(series.isEmpty()) {
			series.add(new AppOverTimeAxis());
		}
		return series;
	}

	@Override
	public Response merge() {
		// Takes the first entry of seriesResponse; an empty map would make next() throw
		// NoSuchElementException.
		return seriesResponse.values().iterator().next();
	}

	@Override
	public Axis getPrimaryAxis() {
		return new TopNAppPrimaryAxis();
	}

	// SQL list text placed inside "application in ( ... )" by getWatchList; it starts empty, and
	// while empty the primary query matches no rows.
	public String WATCHLIST = "";
	@Override
	public Response respond(MetricsRequest request) throws Exception {
        // Adds the bytes metric to every request, whatever metrics the caller asked for.
        request.getMetrics().put(METRIC_BYTES, (byte) 0) ;
        
        // A row count of 0 is replaced by a scope holding ROWS = TOP_N_APPLICATIONS (20); a
        // nonzero count is kept as given.
        if( request.getRows() == 0 )
        {
        	Map<String, Object> scope = new HashMap<String, Object>();
            scope.put("ROWS", TOP_N_APPLICATIONS);
            request.setRequest( scope );
        }
		return super.respond(request);
	}
	
	/**
	 * get top 20 applications
	 *
	 */
	private class TopNAppPrimaryAxis extends Axis {
		
    	MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");

		@Override
	    protected Map<?, MetricMapping> metrics() {
	        // Filled once; later calls return the same sum(bytes) mapping from the outer map.
	        if (METRICs.isEmpty()) {
	        	METRICs.put(METRIC_BYTES, new MetricMapping("sum(bytes)", METRIC_BYTES, false, null, false, APP_BANDWIDTH));
	        }
	        return METRICs;
		}

		@Override
		protected Metrics metrics(Request request) {
			return new MetricsTop() {
				
				@Override
				protected boolean usingIndex() {
					return Utils.usingIndex(getRequest());
				}
				
				@Override
				public void prepareWatchlist(Connection conn, long owner){
					// Stores the watch list on the outer instance, where getExtraWhere reads it
					// through getWatchList.
					WATCHLIST = Utils.initWatchList(conn, owner);
				}
				
				List<String> groupByFields = new ArrayList<String>();
				@Override
				protected List<String> groupByFields(MetricTable metric) {
					// The list lives on the anonymous Metrics object and is filled once, so
					// repeated calls return a single "application" entry.
					if (groupByFields.isEmpty()) {
						groupByFields.add("application");
					}
					return groupByFields;
				}

				@Override
				protected String getHourTableInfo(long owner,
						String basetable,
						long startTimestamp,
						long endTimestamp)
				{
					return AbstractAIAxis.getHourTableInfo(
							owner,
							basetable,
							startTimestamp,
							endTimestamp);
				}
				
				@Override
				protected String getExtraWhere(Connection conn, Request request, MetricTable table) {
					String where = "";
					
					where += getWatchList(request.getDomain());
					
					return where;
				}
				
				@Override
				protected void orderby(){
					// Largest byte totals come first in the ranking.
					sql.append(" order by bytes desc");
				}
			};
		}
	}

	// Series axis: byte totals per timestamp for each application in the primary result, reshaped
	// into one row per timestamp.
	private class AppOverTimeAxis extends Axis implements ISeriesContext{
    	private MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
    	Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();

		/**
		 * Set through setContent; while it stays null, getApplicationFilter adds no application
		 * condition.
		 */
		private SeriesContent content;

		public void setContent(SeriesContent _content) {
			content = _content;
		}

		public Response respond(MetricsRequest request) throws Exception {
			request.getMetrics().put(METRIC_BYTES, (byte) 0);
			// Any nonzero row count is replaced by a scope with ROWS = 0, the opposite of the
			// outer respond's default of 20.
			if (request.getRows() != 0) {
				Map<String, Object> scope = new HashMap<String, Object>();
				scope.put("ROWS", 0);
				request.setRequest(scope);
			}
			return super.respond(request);
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			if (METRICs.isEmpty()) {
				METRICs.put(METRIC_BYTES, new MetricMapping("sum(bytes)", METRIC_BYTES, false, null, false, APP_BANDWIDTH));
			}
			
			return METRICs;
		}

		@Override
		protected Metrics metrics(Request request) throws ParseException {
			return new MetricsTop() {

				@Override
				protected String getMemoryLevel() {
					// A non-blank request id selects the "high" memory level; a null, empty or
					// whitespace-only id selects "default". The request must be a Data, or the
					// cast throws ClassCastException.
					String requestId = ((Data) getRequest()).getRequestId();
					if ((requestId == null) || "".equals(requestId.trim())) {
						return "default";
					} else {
						return "high";
					}
				}

				@Override
				protected boolean usingIndex() {
					return Utils.usingIndex(getRequest());
				}

				@Override
				protected String getHourTableInfo(long owner, String basetable, long startTimestamp,
						long endTimestamp) {
					return AbstractAIAxis.getHourTableInfo(owner,
							basetable, startTimestamp, endTimestamp);
				}

				@Override
				protected List<String> groupByFields(MetricTable metric) {
					// Grouping by timestamp, then application, gives one summed bytes row per
					// application per time slot, which convertData later folds by timestamp.
					List<String> groupByFields = new ArrayList<String>();
					groupByFields.add("timestamp");
					groupByFields.add("application");
					return groupByFields;
				}
				
				@Override
				protected void orderby(){
					// Ascending timestamps make the LinkedHashMap in convertData keep time order;
					// within a slot, larger byte counts come first.
					sql.append(" order by timestamp asc,bytes desc ");
				}

				@Override
				protected String getExtraWhere(Connection conn, Request request, MetricTable table) throws Exception {
					String where = "";
					// Each optional field adds an equality condition, with its value passed
					// through escapeSql, so user O'Neil becomes username='O''Neil'. The user field
					// also skips an empty string, while userProfile and ssid skip only null.
					if (request.getUserProfile() != null) {
						where += " and " + "userProfileName" + "='"
						        + escapeSql(request.getUserProfile()) + "' ";
                    }
					if (request.getSsid() != null) {
                        where += " and " + "ssid" + "='"
                                + escapeSql(request.getSsid()) + "' ";
                    }
					if (request.getUser() != null && !"".equals(request.getUser())) {
						where += " and " + "username" + "='"
                                + escapeSql(request.getUser()) + "' ";
                    }
					//get the application condition
					where += getApplicationFilter();
					return where;
				}
				
				private String getApplicationFilter() {
					// With no SeriesContent, the series query is not restricted by application.
					if(content != null){
						StringBuilder builder = new StringBuilder();
						Response.ListJAXB mainRespRow = (Response.ListJAXB)content.getMainResponse().data;
						// A missing primary result, or one with no map rows, yields " and 1=2 ",
						// which matches nothing, so the series stays empty.
						if (mainRespRow == null) {
							return " and 1=2 ";
						}
						for (Object mainRow: mainRespRow){
							if (!(mainRow instanceof Map)) {
								continue;
							}
							Map mainRowMap = (Map)mainRow;
							builder.append(mainRowMap.get("application"));
							builder.append(",");
						}
						if (builder.length() == 0) {
							return " and 1=2 ";
						}
						// Drops the trailing comma: primary rows for applications 5 and 12 build
						// "5,12,", which is trimmed to "5,12" and gives " and application in
						// (5,12) ".
						if (builder.length() > 1) {
							builder.deleteCharAt(builder.length()-1);
						}
						return " and application in (" + builder.toString() + ") ";
					}
					return "";
				}
				
				@Override
				protected void convertData(Request request, List<Map> response,
						Connection conn) throws Exception {
					if (response != null && response.size() > 0){
						// Application names are looked up per domain; an application with no entry
						// is named by its own value as text.
						Map<Integer, Map<String, Object>> mapApplicationAll = Utils.getApplicationInfo(conn, request.getDomain());
						// The LinkedHashMap keeps timestamps in the order the rows arrive, which
						// orderby makes ascending.
						Map<Long, List> mapTimestamp = new LinkedHashMap<Long, List>();
						for(Map map : response) {
							Long timestamp = (Long) map.get("timestamp");
							
							List datas = mapTimestamp.get(timestamp);
							if (datas == null) {
								datas = new ArrayList();
								mapTimestamp.put(timestamp, datas);
							}
							Map data = new Response.MapJAXB();
							data.put("bytes",map.get("bytes"));
							data.put("application", map.get("application"));
							data.put("@bkValue",map.get("application"));
							Map<String, Object> mapApplication = mapApplicationAll.get(map.get("application"));
							data.put("name", mapApplication == null ? "" + map.get("application") : mapApplication.get("appName"));
							
							datas.add(data);
						}
						
						//Re-construct
						List<Map> responseNew = new Response.ListJAXB();
						Iterator<Long> it = mapTimestamp.keySet().iterator();
						while (it.hasNext()) {
							Long timestamp = it.next();
							
							List datas = mapTimestamp.get(timestamp);
							
							Map byteMap = new Response.MapJAXB();
							long originalLong = 0;
							Map byteBreak = new Response.LinkedMapJAXB();
							
							// original sums the bytes of every application in the slot, and bytes
							// must be Long or the cast throws. BreakDown is keyed by application,
							// so a repeated application keeps only its last entry while original
							// counts both. Example: application 5 with 100 bytes and application 7
							// with 40 bytes give original 140 and BreakDown {5, 7}.
							for (Object obj : datas){
								originalLong += (Long) ((Map)obj).get("bytes");
								byteBreak.put(((Map)obj).get("application"), obj);
							}
							
							byteMap.put("original", originalLong);
							byteMap.put("BreakDown", byteBreak);
							
							Map rowData = new Response.MapJAXB();
							rowData.put("timestamp", timestamp);
							rowData.put("bytes", byteMap);
							// The timestamp is repeated under axisName, the key this axis adds to
							// each row.
							rowData.put(axisName, timestamp);
							
							responseNew.add(rowData);
						}
						
						// The list contents are replaced in place because convertData returns
						// nothing and the caller keeps the same list; a null or empty response is
						// left untouched.
						response.clear();
						response.addAll(responseNew);
					}
				}
			};
		}
	}
	
	// Wraps WATCHLIST as " and application in ( ... ) "; an empty WATCHLIST returns " and 1 = 2 "
	// instead, so the query matches no rows rather than carrying an empty "in (  )".
	public String getWatchList(long owner){
		
		String where = "";
		
		String appString = " ( ";
		
		appString += this.WATCHLIST;
		
		appString += " ) ";

		where += " and application in " + appString;
		
		if(WATCHLIST.length() < 1){
			return " and 1 = 2 ";
		}
		
		return where;
	}

	// doubles single quotes so a request value cannot leave its SQL string literal
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

}
