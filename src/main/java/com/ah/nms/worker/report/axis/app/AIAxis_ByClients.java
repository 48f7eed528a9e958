/*
 * Builds a per-application bandwidth report. The primary axis runs a query of per-application byte
 * sums and client counts, then replaces application ids with names and groups. A calculated axis
 * sums bytes over the same filters, and convertAxisData divides each application's bytes by that
 * total to fill "percent usage". A second series, AppTopAxis, finds the top user, SSID, network
 * device, client device and client host for each application, limited to the applications in the
 * main response. The WHERE conditions built from the request's user profile, SSID, application and
 * user filters are added to every query.
 */
package com.ah.nms.worker.report.axis.app;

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

public class AIAxis_ByClients extends CaculateAxisSeries implements ApplicationConstants{
    public static final String NAME = "bandwidth application by clients";
    /**
     * These tables are shared by the byte, client, device, time and user mappings of the primary
     * and calculated axes.
     */
    private static final MetricTable APP_BANDWIDTH[] = MetricTable.tables("HM_REPO_APP_DATA");

    ApplicationBandwidthBasic basicAxis = new ApplicationBandwidthBasic();
    ApplicationCaculateAxis caculatedAxis = new ApplicationCaculateAxis();
    AppTopAxis appTopAxis = new AppTopAxis();
    /**
     * getSeries fills this list on its first call, and later calls return the same list.
     */
    final List<Axis> series = new ArrayList<Axis>();
	public static final String CACULATED_BYTES = "caculated_bytes";
	private static final String TABLE_ALIAS = "HM_REPO_APP_DATA";
	private static final String FIELD_TOPVALUE = "top_value";

	@Override
	protected String getRedundantMetric() {
		return "group";
	}

	@Override
	protected String getMustMetric() {
		return "bytes";
	}
	
	@Override
	protected void preparedMetrics(Map<String, Byte> m){
		super.preparedMetrics(m);
		// "percent usage" has no column of its own, so it is swapped for the total-bytes metric
		// and computed later in convertAxisData.
		if(m.containsKey("percent usage")){
			m.remove("percent usage");
			m.put(CACULATED_BYTES, Byte.valueOf((byte)0));
		}
    }
	
    @Override
    public List<Axis> getSeries() {
        if(series.isEmpty()){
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
    public Axis getPrimaryAxis(){
        return basicAxis;
    }

	@Override
	public Axis getCaculatedAxis() {
		return caculatedAxis;
	}
	
    @Override
    protected void convertAxisData(Request request, List<Map> response){
    	// When the total-bytes query returned no row, "percent usage" is not added to any row.
    	if(caculatedResponse != null && ((List)caculatedResponse.data).size() > 0){
    		// The total is parsed from its text form, so a missing value becomes "null" and throws
    		// NumberFormatException.
    		long caculated_bytes = Long.parseLong(""+((Map)((List)caculatedResponse.data).get(0)).get(CACULATED_BYTES));
        	for(Map data : response){
        		long bytes = 0;
        		Object bytesObject = data.get("bytes");
        		// A Map here holds the formatted value, and its raw number is under "original".
        		if(bytesObject instanceof Map){
        			Map bytesMap = (Map)bytesObject;
        			bytes = Long.parseLong(bytesMap.get("original")+"");
        		}else{
        			bytes = Long.parseLong(data.get("bytes")+"");
        		}
        		double value = 0;
        		// A total of zero leaves the percentage at 0 and avoids a division by zero.
        		if(caculated_bytes != 0){
        			value = ((double)bytes) / caculated_bytes;
        			// The percentage is cut to two decimals, not rounded. For 1234 bytes of a 5000
        			// total: 0.2468 × 10000 = 2468, then 2468 / 100 = 24.68.
        			value = (int)(value * 10000);
                    value = value / 100D;
        		}
        		data.put("percent usage", value);
        	}
    	}
    }

	/**
	 * Returns a subquery over hm_repo_app_data for the owner and the half-open range [startTime,
	 * endTime), aliased as HM_REPO_APP_DATA. For owner 7 and the range 100 to 200 it filters
	 * owner=7 and timestamp>=100 and timestamp<200. The tableName argument is not used.
	 */
	public static String getHourTableInfo(long owner, String tableName, long startTime, long endTime) {
		String query = "(select * from hm_repo_app_data  where owner=" + owner + " and timestamp>=" + startTime
				+ " and timestamp<" + endTime + ") as " + TABLE_ALIAS;
		new StringBuilder()
				.append("(select owner,apmac,timestamp,clientmac,sum(tx24framecount) tx24framecount,sum(tx5framecount) tx5framecount,sum(txwiredframecount) txwiredframecount,sum(rx24framecount) rx24framecount,sum(rx5framecount) rx5framecount,sum(rxwiredframecount) rxwiredframecount,sum(tx24bytecount) tx24bytecount,sum(tx5bytecount) tx5bytecount,sum(txwiredbytecount) txwiredbytecount,sum(rx24bytecount) rx24bytecount,sum(rx5bytecount) rx5bytecount,sum(rxwiredbytecount) rxwiredbytecount,application,max(seconds),osname,username,userprofilename,vlan,ssid,app_hostname from (select owner,apmac,timestamp,clientmac,case when radiotype=1 then packetsUpLoad else 0 end tx24framecount,case when radiotype=2 then packetsUpLoad else 0 end tx5framecount,case when radiotype=3 then packetsUpLoad else 0 end txwiredframecount,case when radiotype=1 then packetsDownLoad else 0 end rx24framecount,case when radiotype=2 then packetsDownLoad else 0 end rx5framecount,case when radiotype=3 then packetsDownLoad else 0 end rxwiredframecount,case when radiotype=1 then bytesUpLoad else 0 end tx24bytecount,case when radiotype=2 then bytesUpLoad else 0 end tx5bytecount,case when radiotype=3 then bytesUpLoad else 0 end txwiredbytecount,case when radiotype=1 then bytesDownLoad else 0 end rx24bytecount,case when radiotype=2 then bytesDownLoad else 0 end rx5bytecount,case when radiotype=3 then bytesDownLoad else 0 end rxwiredbytecount,application,seconds,osname,username,userprofilename,vlan,ssid,hostname app_hostname from hm_appdata_seconds where owner=")
				.append(owner).append(" and timestamp>").append(startTime).append(" and timestamp<").append(endTime)
				.append(") ").append("as A GROUP BY owner,apmac,clientmac,application,osname,username,userprofilename,")
				.append("vlan,ssid,app_hostname,timestamp) as ").append(TABLE_ALIAS).toString();
		return query;
	}

	/**
	 * Doubles single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Each clause begins with " and", so it can only follow an existing WHERE condition. With no
	 * filters set the result is an empty string. The application id goes in unquoted, and a user
	 * filter is added only when the user is non-empty.
	 */
	public static String getApplicationExtraWhere(Connection connection, Request request, MetricTable metric) {
		String where = "";
		if(request.getUserProfile() != null){
			where += " and userProfileName='" + escapeSql(request.getUserProfile()) + "' ";
		}
		if(request.getSsid() != null){
			where += " and ssid='" + escapeSql(request.getSsid()) + "' ";
		}
		if(request.existApplication()){
			where += " and application=" + request.getApplication() + " ";
		}
		if(request.getUser() != null && !"".equals(request.getUser())){
			where += " and username='" + escapeSql(request.getUser()) + "' ";
		}
		return where;
	}
    
	public String getAxisName() {
		return NAME;
	}
	
	/**
	 * Produces one row with the total bytes over the filtered data. That total is the denominator
	 * for "percent usage".
	 */
	class ApplicationCaculateAxis extends Axis implements ApplicationConstants {
		protected ApplicationCaculateAxis() {
			super();
		}

		@Override
		protected Metrics metrics(final Request request) {
			// This uses the same filter clauses as the primary axis, so the total covers the same
			// rows as the per-application sums.
			return new MetricsTop() {

				@Override
				protected boolean usingIndex() {
					return Utils.usingIndex(getRequest());
				}

				@Override
				protected String getExtraWhere(Connection connection, Request request, MetricTable mt){
					return AIAxis_ByClients.getApplicationExtraWhere(connection,request,mt);
				}
				
				@Override
				protected String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
				}

			};
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
		    Map <Object, MetricMapping> METRICs = new HashMap<Object, MetricMapping>();
		    METRICs.put(CACULATED_BYTES, new MetricMapping("sum(bytes)","bytes",false,null,false, APP_BANDWIDTH));
		    return METRICs;
		}
	}
	
	/**
	 * setContent supplies the main per-application response, and the top-value queries are limited
	 * to the applications found in it.
	 */
	public class AppTopAxis extends Axis implements ISeriesContext {
		SeriesContent content;
		public AppTopAxis() {
			super();
		}
		
		/**
		 * Builds one function for each HM_REPO_APP_DATA table, each calling
		 * f_query_app_bandwidth_top grouped by the given column.
		 */
		private SingleFieldFunction[] createSingleFieldFunction(String groupField){
		    return SingleFieldFunction.tables("HM_REPO_APP_DATA", "f_query_app_bandwidth_top", groupField);
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			Map<Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();
			mapping.put("top user", new MetricMapping("top_value",createSingleFieldFunction("username")));
			mapping.put("top SSId", new MetricMapping("top_value",createSingleFieldFunction("ssid")));
			mapping.put("top network device", new MetricMapping("top_value",createSingleFieldFunction("apmac"))); 
			// Both client keys group by clientmac, and convertData later swaps the host entry's
			// MAC for a host name.
			mapping.put("top client device", new MetricMapping("top_value",createSingleFieldFunction("clientmac"))); 
			mapping.put("top client host", new MetricMapping("top_value",createSingleFieldFunction("clientmac"))); 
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
				public String getHourTableInfo(long owner, String tableName,
						long startTime, long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner, tableName, startTime, endTime);
				}

				@Override
				protected void convertData(Request request,
						List<Map> response, Connection connection) throws Exception{
					// A null or empty response is left as it is.
					if(response==null || response.size()<=0){
						return;
					}
		    		String fieldName = "top client host";
		    		List<String> macRows = new ArrayList<String>();
		    		for(Map map : response){
		    			// Only non-null MACs are sent to the host-name lookup.
		    			if(map.get(fieldName)!=null){
		    				macRows.add(map.get(fieldName).toString());
		    			}
		    		}
		    		Map<String, String> macHostMapping = Utils.retrieveClientDeviceHostName(connection, macRows, request.getDomain());
		    		for(Map map : response){
		    			String mac = (String)map.get(fieldName);
		    			String hostName = mac;
		    			// The MAC stays as the displayed value when there is no host name or it is
		    			// empty.
		    			if(macHostMapping.get(mac)!=null && !new String("").equals(macHostMapping.get(mac))){
		    				hostName = macHostMapping.get(mac);
		    			}
		    			map.put("top client host", hostName);
		    		}
				}

				@Override
				protected void from_where(MetricTable metric,
						CharSequence buffer, String timeStamp) {
					// Appends the table name, the condition buffer and the timestamp clause
					// directly after " from ", with nothing placed between them.
					sql.append(" from ").append(metric.table).append(buffer).append(timeStamp);
				}

				@Override
				protected String getExtraSelect(Request request,MetricTable metric) {
					return "application";
				}

				@Override
				protected String getFunctionParam(MetricTable metric) {
					// For a group field of "username", this gives "username," followed by the
					// field of the primary axis's "bytes" mapping. Any other table type gets an
					// empty parameter.
					if(metric instanceof SingleFieldFunction){
						SingleFieldFunction sff = (SingleFieldFunction)metric;
						Map<?,MetricMapping> map = basicAxis.metrics();
						MetricMapping field = map.get("bytes");
		    			return sff.getGroupField()+","+field.getField();
					}else{
						return "";
					}
				}

				@Override
				protected String resultId() {
					return "application";
				}

				@Override
				protected String getExtraWhere(Connection connection, Request request, MetricTable metric) throws Exception {
					Utils.emptyRowsLimit(request);
					String where = "";
					// Without series content the query is not limited to particular applications.
					if(AppTopAxis.this.content != null){
						StringBuilder builder = new StringBuilder();
						Response.ListJAXB mainRespRow = (Response.ListJAXB)AppTopAxis.this.content.getMainResponse().data;
						// The always-false " and 1=2 " makes the query return no rows when the
						// main response has no data.
						if(mainRespRow == null)
							return " and 1=2 ";
						for(Object mainRow : mainRespRow){
							if(!(mainRow instanceof Map))
								continue;
							Map mainRowMap = (Map)mainRow;
							// Rows that are not Maps are skipped. Applications 5 and 9 build
							// "5,9,", the trailing comma is then removed, and the result is " and
							// application in (5,9) ".
							builder.append(mainRowMap.get("application"));
							builder.append(",");
						}
						if(builder.length() == 0)
							return " and 1=2 ";
						if(builder.length() > 1)
							builder.deleteCharAt(builder.length() - 1);
						where = " and application in ("+builder.toString()+") ";
					}
                    // These are the same filters as getApplicationExtraWhere, added after the
                    // application restriction.
                    if(request.getUserProfile() != null){
                        where +=  " and userProfileName='" + escapeSql(request.getUserProfile()) + "' ";
                    }
                    if(request.getSsid() != null){
                        where +=  " and ssid='" + escapeSql(request.getSsid()) + "' ";
                    }
                   if(request.existApplication()) {
                    	where+=  " and application=" + request.getApplication() + " ";
                   }
                   if(request.getUser() != null && !"".equals(request.getUser())){
                       where += " and username='" + escapeSql(request.getUser()) + "' ";
                   }
					return where;
				}
			};
		}
		
		@Override
		public void setContent(SeriesContent content) {
			this.content = content;
		}
	}
	
	public class ApplicationBandwidthBasic extends Axis{
	    /**
	     * Filled on the first metrics() call and then reused.
	     */
	    Map <Object, MetricMapping> mapping = new HashMap<Object, MetricMapping>();

		public ApplicationBandwidthBasic() {
			super();
		}

		@Override
		protected Map<?, MetricMapping> metrics() {
			if(!mapping.isEmpty()){
				return mapping;
			}
			// The "bytes" and "clientcount" aliases match the column names that
			// getCustomerTableInfo's query returns.
			mapping.put("bytes", new MetricMapping("sum(bytes)","bytes",true,null,true, APP_BANDWIDTH));
			mapping.put("client devices", new MetricMapping("count( distinct clientmac)","clientcount",true,new ClientDeviceCDBreakDown("clientmac"),true, APP_BANDWIDTH));
			mapping.put("network devices", new MetricMapping("count( distinct apmac)",true,new NetworkDeviceCDBreakDown("apmac"),true, APP_BANDWIDTH));
			String timeField = "timestamp";
			mapping.put("last time", new MetricMapping("max(" + timeField + ")", APP_BANDWIDTH));
	        mapping.put("users", new MetricMapping("count( distinct username)",true,new GeneralCDBreakDown("username"),true, APP_BANDWIDTH));
	        return mapping;
		}

		@Override
		protected Metrics metrics(final Request request) throws ParseException {
			return new MetricsTop() {

				@Override
				protected boolean usingIndex() {
					return Utils.usingIndex(getRequest());
				}

				/**
				 * Builds the per-application query: client count and byte sum per application,
				 * computed over the per-client totals of the chosen table.
				 */
				@Override
				public String getCustomerTableInfo(Request request, MetricTable metricTable, String scopeWhere, String breakdownField){
					String tableName = metricTable.table;
					// Minute samples read HM_REPO_APP_DATA and month samples read
					// HM_REPO_APP_DATA_MONTH. Every other sample keeps the metric table's own
					// name.
					if(MetricTable.MINUTE_SAMPLE == request.getSample()){
						tableName = "HM_REPO_APP_DATA";
					}else if(MetricTable.MONTH_SAMPLE == request.getSample()){
						tableName = "HM_REPO_APP_DATA_MONTH";
					}
					String orderBy = " order by bytes desc ";
					if(Utils.hasOrderField(request)){
						orderBy = Utils.getOrderbyString(ApplicationBandwidthBasic.this.metrics(),(MetricsRequest)request);
					}
					String limit = "";
					// Zero rows means no limit. With rows 20 and row 40 the suffix is " limit 20
					// offset 40".
					if(request.getRows()!=0){
						limit = " limit "+request.getRows()+" offset "+request.getRow();
					}
					// The inner query collapses each client and application pair to one row, so
					// counting clientmac in the outer query counts distinct clients per
					// application. The added conditions all begin with " and", so scopeWhere has
					// to open the WHERE clause.
					return " select count(clientmac) clientcount, sum(bytes) bytes, application from ( " +
							"select clientmac, application, sum(bytes) bytes from " + tableName +
							scopeWhere + AbstractAIAxis.getApplicationExtraWhere(null,request,metricTable)+
							" and timestamp>=" + request.getStartTime() +
							" and timestamp<" + request.getEndTime() + 
							" group by clientmac, application ) as A " +
							" group by application " + orderBy + limit;
				}
				
				@Override
				public String getHourTableInfo(long owner, String tableName, long startTime,
						long endTime) {
					return AbstractAIAxis.getHourTableInfo(owner,tableName,startTime,endTime);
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
				protected String getExtraWhere(Connection connection,
						Request request, MetricTable mt) {
					return AIAxis_ByClients.getApplicationExtraWhere(connection,request,mt);
				}

                @Override
                protected void orderby() {
                    // This matches the ordering used in getCustomerTableInfo: the request's order
                    // field if given, otherwise bytes descending.
                    if(Utils.hasOrderField(getRequest())){
                    	sql.append(Utils.getOrderbyString(ApplicationBandwidthBasic.this.metrics(),(MetricsRequest)getRequest()));
                    }else{
                    	sql.append(" order by bytes desc ");
                    }
                }

				@Override
				protected void convertData(Request request, List<Map> response,
						Connection connection) throws Exception {
					// Application details for the domain, keyed by numeric application id.
					Map<Integer, Map<String, Object>> mapApplicationAll = Utils.getApplicationInfo(connection,request.getDomain());
					if(response != null){
						for(Map map : response){
							int application = (Integer)map.get("application");
							// "@bkValue" keeps the numeric id after the display column is set to
							// the name.
							map.put("@bkValue", application);
							// The display name defaults to the id as text, such as "42", when no
							// name is known.
							String appName = application+"";
							Map<String, Object> mapApplication = mapApplicationAll.get(application);
							if(mapApplication != null){
								String s = (String)mapApplication.get("appName");
								if(s != null){
									appName = s;
								}
								if(mapApplication.get("appGroupName") != null){
									map.put("group",mapApplication.get("appGroupName"));
								}
							}
							if(map.get("last time") != null){
								long originalValue = (Long)map.get("last time");
								map.put("last time", Utils.getConvertTimeData(request, originalValue));
							}
							// The name is stored under the axis name "bandwidth application by
							// clients".
							map.put(AIAxis_ByClients.this.getAxisName(), appName);
						}
					}
				}
			};
		}
	}
}
