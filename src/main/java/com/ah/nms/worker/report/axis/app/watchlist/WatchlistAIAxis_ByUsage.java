/*
 * Builds a watchlist application-bandwidth report, keyed by application, that adds each
 * application's percent share of total bytes. The primary axis (ApplicationBandwidthBasic) runs a
 * nested query that sums bytes per user and application, then counts users and totals bytes per
 * application, limited by getWatchList and ordered by bytes. A calculated axis sums all bytes
 * under the same request filters; convertAxisData divides each row's bytes by that total to fill
 * "percent usage". The top axis returns the top user, SSID, network device and client device per
 * application, restricted to the applications in the main response set through setContent.
 */
package com.ah.nms.worker.report.axis.app.watchlist;

import com.ah.common.async.Response;
import com.ah.nms.service.report.MetricsRequest;
import com.ah.nms.service.report.Request;
import com.ah.nms.worker.report.ApplicationConstants;
import com.ah.nms.worker.report.Axis;
import com.ah.nms.worker.report.CaculateAxisSeries;
import com.ah.nms.worker.report.ISeriesContext;
import com.ah.nms.worker.report.SeriesContent;
import com.ah.nms.worker.report.Utils;
import com.ah.nms.worker.report.axis.MetricMapping;
import com.ah.nms.worker.report.axis.MetricTable;
import com.ah.nms.worker.report.axis.Metrics;
import com.ah.nms.worker.report.axis.MetricsTop;
import com.ah.nms.worker.report.axis.SingleFieldFunction;
import com.ah.nms.worker.report.axis.app.AbstractAIAxis;
import com.ah.nms.worker.report.breakdown.ClientDeviceCDBreakDown;
import com.ah.nms.worker.report.breakdown.GeneralCDBreakDown;
import com.ah.nms.worker.report.breakdown.NetworkDeviceCDBreakDown;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatchlistAIAxis_ByUsage extends CaculateAxisSeries implements ApplicationConstants {
	public static final String NAME = "watchlist bandwidth application by usage";

	/**
	 * One metric table on HM_REPO_APP_DATA, shared by the mappings of the primary and calculated
	 * axes.
	 */
	private static final MetricTable[] APP_BANDWIDTH = MetricTable.tables("HM_REPO_APP_DATA");
	ApplicationBandwidthBasic basicAxis = new ApplicationBandwidthBasic();
	ApplicationCaculateAxis caculatedAxis = new ApplicationCaculateAxis();
	AppTopAxis appTopAxis = new AppTopAxis();
	/**
	 * Stays empty until the first getSeries call; after that the same list is returned each time.
	 */
	final List<Axis> series = new ArrayList<Axis>();
	
	/**
	 * Key used both as the calculated metric name and as the row field that convertAxisData reads
	 * for the byte total.
	 */
	public static final String CACULATED_BYTES = "caculated_bytes";
	
	@Override
	protected String getRedundantMetric() {
		return "group";
	}
	@Override
	protected void preparedMetrics(Map<String, Byte> m) {
		super.preparedMetrics(m);
		// "percent usage" is not a column, so it is swapped for CACULATED_BYTES; the percentage is
		// computed later in convertAxisData from that total.
		if (m.containsKey("percent usage")) {
			m.remove("percent usage");
			m.put(CACULATED_BYTES, (byte) 0);
		}
	}
	@Override
	public List<Axis> getSeries() {
		// Filled only once, so repeated calls never add the calculated and top axes twice.
		if (series.isEmpty()) {
			series.add(caculatedAxis);
			series.add(appTopAxis);
		}
		return series;
	}
	@Override
	public List<String> seriesKeys() {
		return Collections.singletonList("application");
	}
	@Override
	public Axis getPrimaryAxis() {
		return basicAxis;
	}
	@Override
	public Axis getCaculatedAxis() {
		return caculatedAxis;
	}
	
	@Override
	protected String getMustMetric() {
		return "bytes";
	}
	
	@Override
	protected void convertAxisData(Request request, List<Map> response) {
		// The percentage needs a total, so nothing is changed when caculatedResponse is null or
		// has no rows; the total comes from its first row.
		if (caculatedResponse != null && ((List)caculatedResponse.data).size() > 0) {
			long caculated_bytes = Long.parseLong(""+ ((Map)((List)caculatedResponse.data).get(0)).get(CACULATED_BYTES));
			for (Map data : response) {
				long bytes = 0l;
				Object bytesObject = data.get("bytes");
				// A bytes value may be a map (its raw number under "original") or a plain value;
				// both are parsed through their string form.
				if (bytesObject instanceof Map) {
					Map bytesMap = (Map)bytesObject;
					bytes = Long.parseLong(""+ bytesMap.get("original"));
				} else {
					bytes = Long.parseLong(""+ data.get("bytes"));
				}
				double value = 0;
				// A zero total leaves every percentage at 0 and avoids dividing by zero.
				if (caculated_bytes != 0) {
					value = ((double) bytes) / caculated_bytes;
					// Keeps two decimals by truncating, not rounding: bytes 1 of a total 3 gives
					// 0.3333…, then 3333.33, cut to 3333, then 33.33.
					value = ((int) (value * 10000));
					value = value / 100;
				}
				data.put("percent usage", value);
			}
		}
	}
	
	/**
	 * Returns a derived table of one owner's rows with timestamp in the half-open range
	 * [startTime, endTime), aliased HM_REPO_APP_DATA so outer SQL can use the table name.
	 */
	public static String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
		return "(select * from hm_repo_app_data  "
				+ "where owner=" + owner
				+ " and timestamp>=" + startTime
				+ " and timestamp<" + endTime
				+ ") as " + TABLE_ALIAS + "";
	}
	
	/**
	 * Appends one " and …" clause for each filter the request sets (user profile, SSID,
	 * application, non-empty user), doubling single quotes in text values; with no filters it
	 * returns "".
	 */
	public static String getApplicationExtraWhere(Connection connection, Request request, MetricTable metric) {
		String where = "";
		if (request.getUserProfile() != null) {
			where += (" and userProfileName='" + String.valueOf(request.getUserProfile()).replace("'", "''") + "' ");
		}
		if (request.getSsid() != null) {
			where += (" and ssid='" + String.valueOf(request.getSsid()).replace("'", "''") + "' ");
		}
		if (request.existApplication()) {
			where += (" and application=" + request.getApplication() + " ");
		}
		if ((request.getUser() != null) && (!"".equals(request.getUser()))) {
			where += (" and username='" + String.valueOf(request.getUser()).replace("'", "''") + "' ");
		}
		return where;
	}
	
	public String getAxisName() {
		return NAME;
	}
	
	/**
	 * Runs one sum of bytes under the same request filters as the primary axis; that sum is the
	 * denominator for "percent usage".
	 */
	class ApplicationCaculateAxis extends Axis implements ApplicationConstants {
		protected ApplicationCaculateAxis() {
		}
		@Override
		protected Metrics metrics(final Request request) {
			return new MetricsTop() {
				@Override
				protected boolean usingIndex() {
					return Utils.usingIndex(getRequest());
				}
				@Override
				protected String getExtraWhere(Connection connection, Request request, MetricTable mt) {
					return WatchlistAIAxis_ByUsage.getApplicationExtraWhere(connection, request, mt);
				}
				@Override
				protected String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
				}
			};
		}
		@Override
		protected Map<?, MetricMapping> metrics() {
			Map<Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
			METRICs.put(CACULATED_BYTES, new MetricMapping(
					"sum(bytes)", "bytes", false, null, false, APP_BANDWIDTH));
			return METRICs;
		}
	}
	
	private static final String TABLE_ALIAS = "HM_REPO_APP_DATA";
	private static final String FIELD_TOPVALUE = "top_value";
	
	/**
	 * Finds, per application, the top value of several dimensions, limited to the applications of
	 * the main response set through setContent.
	 */
	public class AppTopAxis extends Axis implements ISeriesContext {
		SeriesContent content;
		
		public AppTopAxis() {
		}
		private SingleFieldFunction[] createSingleFieldFunction(String groupField) {
			return SingleFieldFunction.tables(
					"HM_REPO_APP_DATA", 
					"f_query_app_bandwidth_top", 
					groupField);
		}
		@Override
		protected Map<?, MetricMapping> metrics() {
			// "top client device" and "top client host" both group on clientmac; convertData later
			// swaps the host entry for a host name.
			Map<Object, MetricMapping> mapping = new HashMap<>();
			mapping.put("top user", new MetricMapping(
					FIELD_TOPVALUE, createSingleFieldFunction("username")));
			mapping.put("top SSId", new MetricMapping(
					FIELD_TOPVALUE, createSingleFieldFunction("ssid")));
			mapping.put("top network device", new MetricMapping(
					FIELD_TOPVALUE, createSingleFieldFunction("apmac")));
			mapping.put("top client device", new MetricMapping(
					FIELD_TOPVALUE, createSingleFieldFunction("clientmac")));
			// the client host is queried by clientmac; the mac is shown when no host name is known
			mapping.put("top client host", new MetricMapping(
					FIELD_TOPVALUE, createSingleFieldFunction("clientmac")));
			return mapping;
		}
		@Override
		protected Metrics metrics(final Request request) throws ParseException {
			return new MetricsTop() {
				@Override
				protected boolean usingIndex() {
					return Utils.usingIndex(getRequest());
				}
				@Override
				public String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
				}
				@Override
				protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {
					// Gathers every non-null MAC from "top client host", looks up host names once
					// for the request's domain, then replaces each MAC whose host name is known
					// and non-empty; rows with no name keep the MAC.
					if (response != null && response.size() > 0) {
						final String fieldName = "top client host";
						List<String> macRows = new ArrayList<String>();
						for(Map map : response){
							if(map.get(fieldName)!=null){
								macRows.add(map.get(fieldName).toString());
							}
						}
						Map<String,String> macHostMapping=Utils.retrieveClientDeviceHostName(connection,macRows,request.getDomain());
						for (Map map : response) {
							String mac = (String)map.get(fieldName);
							String hostName= mac;
							if(macHostMapping.get(mac)!=null && !"".equals(macHostMapping.get(mac))){
								hostName = macHostMapping.get(mac);
							}
							map.put("top client host", hostName);
						}
					}
				}
				@Override
				protected void from_where(MetricTable metric, CharSequence buffer, String timeStamp) {
					// Appends the table, the given clause text and the timestamp clause to the SQL
					// in that order, with no other text between them.
					sql.append(" from ").append(metric.table).append(buffer).append(timeStamp);
				}
				@Override
				protected String getExtraSelect(Request request, MetricTable metric) {
					return "application";
				}
				@Override
				protected String getFunctionParam(MetricTable metric) {
					// For a top-function table the parameter is the group column, a comma, then
					// the field of the primary axis's "bytes" mapping; other tables get "".
					if (metric instanceof SingleFieldFunction) {
						SingleFieldFunction sff = (SingleFieldFunction) metric;
						Map<?, MetricMapping> map = basicAxis.metrics();
						MetricMapping field = map.get("bytes");
						return sff.getGroupField() + "," + field.getField();
					}
					return "";
				}
				@Override
				protected String resultId() {
					return "application";
				}
				@Override
				protected String getExtraWhere(Connection connection, Request request, MetricTable metric) throws Exception{
					Utils.emptyRowsLimit(request);
					String where = "";
					// With content set, the query is limited to the application ids of the main
					// response rows; with no content, no application-list clause is added.
					if(AppTopAxis.this.content!=null){
						StringBuilder builder=new StringBuilder();
						Response.ListJAXB mainRespRow=(Response.ListJAXB) AppTopAxis.this.content.getMainResponse().data;
						// A null main response or one with no map rows gives " and 1=2 ", which
						// matches no row, so nothing is returned.
						if(mainRespRow==null)
							return " and 1=2 ";
						for(Object mainRow : mainRespRow){
							if(!(mainRow instanceof Map))
								continue;
							@SuppressWarnings("rawtypes")
							Map mainRowMap=(Map)mainRow;
							//筛选series为application
							builder.append(mainRowMap.get("application"));
							builder.append(",");
						}
						if(builder.length()==0)
							return " and 1=2 ";
						// Removes the trailing comma: main rows with applications 5 and 9 build
						// "5,9," and end up as " and application in (5,9) ".
						if(builder.length()>1)
							builder.deleteCharAt(builder.length()-1);
						where=" and application in ("+builder.toString()+") ";
					}
					// Same user profile, SSID, application and user filters as
					// getApplicationExtraWhere, added after the application list.
					if (request.getUserProfile() != null) {
						where += (" and userProfileName='" + String.valueOf(request.getUserProfile()).replace("'", "''") + "' ");
					}
					if (request.getSsid() != null) {
						where += (" and ssid='" + String.valueOf(request.getSsid()).replace("'", "''") + "' ");
					}
					if (request.existApplication()) {
						where += (" and application=" + request.getApplication() + " ");
					}
					if (request.getUser() != null && !"".equals(request.getUser())) {
						where += (" and username='" + String.valueOf(request.getUser()).replace("'", "''") + "' ");
					}
					return where;
				}
			};
		}
		
		@Override
		public void setContent(SeriesContent _content) {
			content=_content;
		}
	}
	
	/**
	 * Primary axis: one row per application with total bytes, distinct counts of client devices,
	 * network devices and users, and the latest timestamp.
	 */
	public class ApplicationBandwidthBasic extends Axis {
		Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
		public ApplicationBandwidthBasic() {
		}
		protected Map<?, MetricMapping> metrics() {
			// The map is built on the first call and reused afterwards; getCustomerTableInfo and
			// orderby pass it to Utils.getOrderbyString.
			if (!mapping.isEmpty()) {
				return mapping;
			}
			
			mapping.put("bytes", new MetricMapping(
					"sum(bytes)", "bytes", true, null, true, APP_BANDWIDTH));
			
			mapping.put("client devices", new MetricMapping(
					"count( distinct clientmac)", "clientcount", true,
					new ClientDeviceCDBreakDown("clientmac"), true, APP_BANDWIDTH));
	
			mapping.put("network devices", new MetricMapping(
					"count( distinct apmac)", true, 
					new NetworkDeviceCDBreakDown("apmac"), true, APP_BANDWIDTH));
			
			String timeField = "timestamp";
			mapping.put("last time", new MetricMapping("max(" + timeField + ")", 
					APP_BANDWIDTH));
			
			mapping.put("users", new MetricMapping(
					"count( distinct username)", "usercount", true,
					new GeneralCDBreakDown("username"), true, APP_BANDWIDTH));
			
			return mapping;
		}
		
		@Override
		protected Metrics metrics(final Request request) throws ParseException {
			return new MetricsTop() {
				@Override
				protected boolean usingIndex() {
					return Utils.usingIndex(getRequest());
				}
				@Override
				public void prepareWatchlist(Connection connection, long owner) {
					// Stores the owner's watchlist on the enclosing axis's WATCHLIST field, from
					// the result of Utils.initWatchList.
					WatchlistAIAxis_ByUsage.this.WATCHLIST = Utils.initWatchList(connection, owner);
				}
				
				@Override
				public String getCustomerTableInfo(Request request,
						MetricTable metricTable, String scopeWhere,String breakdownField) {
					String tableName = metricTable.table;
					// Minute samples read HM_REPO_APP_DATA and month samples
					// HM_REPO_APP_DATA_MONTH; any other sample uses the metric table's own name.
					if (MetricTable.MINUTE_SAMPLE == request.getSample().intValue()) {
						tableName = "HM_REPO_APP_DATA";
					} else if (MetricTable.MONTH_SAMPLE == request.getSample().intValue()) {
						tableName = "HM_REPO_APP_DATA_MONTH";
					}
					
					String orderBy = " order by bytes desc ";
					if (Utils.hasOrderField(request)) {
						orderBy = Utils.getOrderbyString(ApplicationBandwidthBasic.this.metrics(),
								(MetricsRequest) request);
					}
					// The inner query makes one row per user and application, so the outer
					// count(username) counts distinct non-null users per application and
					// sum(bytes) gives that application's total.
					return " select count(username" +
									") usercount, sum(bytes) bytes, application" + 
									" from ( select username, application, sum(bytes) bytes" +
									" from " + tableName + scopeWhere + 
									AbstractAIAxis.getApplicationExtraWhere(null, request, metricTable) +
									" and timestamp>=" + request.getStartTime() + 
									" and timestamp<" + request.getEndTime() +
									WatchlistAIAxis_ByUsage.this.getWatchList(request.getDomain().longValue()) +
									" group by username, application" +
									" ) as A " +
									" group by application " + orderBy;
				}
				
				@Override
				public String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
				}

				@Override
				protected List<String> groupByFields(MetricTable metric) {
					return Collections.singletonList("application");
				}

				@Override
				protected String resultId() {
					return "application";
				}

				@Override
				protected String getExtraWhere(Connection connection, Request request, MetricTable mt) {
					return WatchlistAIAxis_ByUsage.getApplicationExtraWhere(connection, request, mt);
				}
				
				@Override
				protected void orderby() {
					if (Utils.hasOrderField(getRequest())) {
						sql.append(Utils.getOrderbyString(ApplicationBandwidthBasic.this.metrics(), (MetricsRequest) getRequest()));
					} else {
						sql.append(" order by bytes desc ");
					}
				}

				@Override
				protected void convertData(Request request, List<Map> response, Connection connection) throws Exception {
					// Loads the domain's application info once, keyed by application id, for the
					// lookups in the loop.
					Map<Integer, Map<String, Object>> mapApplicationAll =Utils.getApplicationInfo(connection,request.getDomain().longValue());
					if (response != null) {
						for (Map map : response) {
							int application = (Integer)map.get("application");
							
							// Keeps the numeric application id under "@bkValue", while the
							// axis-name key gets the display name.
							map.put("@bkValue",application);
							
							// Falls back to the id as text when the id has no entry or no appName,
							// e.g. 42 gives "42".
							String appName = ""+application;
							Map<String, Object> mapApplication = mapApplicationAll.get(application);
							if(mapApplication != null){
								String s = (String)mapApplication.get("appName");
								if (s != null) {
									appName = s;
								}
								if (mapApplication.get("appGroupName") != null) {
									map.put("group", mapApplication.get("appGroupName"));
								}
							}
							// Only a non-null "last time" is converted, from the long the query
							// returns, by Utils.getConvertTimeData.
							if(map.get("last time")!=null){
								long originalValue=(Long)map.get("last time");
								map.put("last time",Utils.getConvertTimeData(request,originalValue));
							}
							map.put(WatchlistAIAxis_ByUsage.this.getAxisName(), appName);
						}
					}
				}
			};
		}
	}
}
